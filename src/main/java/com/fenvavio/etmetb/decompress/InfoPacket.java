/*
 * Packet that carries a free-text message rather than decoded fields; toString appends the message
 * after the base description, or "(no message)" when it is null.
 */
package com.fenvavio.etmetb.decompress;

/**
 * This creates info packets for the instruction stream
 */
public class InfoPacket extends Packet
{
	private String fMessage;

	public InfoPacket(byte[] data, int offset, State state, String message)
	{
		super(data, offset, state);
		fMessage = message;
	}
	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer(super.toString());
		if (fMessage == null)
		{
			buffer.append(" (no message)");
		}
		else
		{
			buffer.append(' ');
			buffer.append(fMessage);
		}
		return buffer.toString();
	}
}

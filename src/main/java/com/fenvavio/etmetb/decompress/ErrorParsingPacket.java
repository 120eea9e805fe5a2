/*
 * Stands in for a trace byte that failed to decode, keeping the failure message for toString.
 */
package com.fenvavio.etmetb.decompress;

public class ErrorParsingPacket extends Packet
{
	private String errorMessage;

	public ErrorParsingPacket(byte[] data, int offset, State state, String message)
	{
		super(data, offset, state);
		// Steps one byte past the inherited offset, so a caller resuming at getOffset() skips the
		// failing byte instead of re-reading it.
		this.offset++;
		errorMessage = message;
	}
	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer(super.toString());
		if (errorMessage == null)
		{
			buffer.append(" (no message)");
		}
		else
		{
			buffer.append(' ');
			buffer.append(errorMessage);
		}
		return buffer.toString();
	}
}

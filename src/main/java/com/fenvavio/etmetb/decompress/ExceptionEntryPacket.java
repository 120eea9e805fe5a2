/*
 * Exception-entry packet whose header value, 0x7E, is passed with its name to the shared
 * simplePacket parser.
 */
package com.fenvavio.etmetb.decompress;

public class ExceptionEntryPacket extends Packet
{
	public ExceptionEntryPacket(byte[] data, int offset, State state)
	{
		super(data, offset, state);
		simplePacket(0x7E, "ExceptionEntryPacket");
	}
}

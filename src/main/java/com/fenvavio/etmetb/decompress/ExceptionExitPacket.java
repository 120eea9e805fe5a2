/*
 * Exception-exit packet whose header value, 0x76, is passed with its name to the shared
 * simplePacket parser.
 */
package com.fenvavio.etmetb.decompress;

public class ExceptionExitPacket extends Packet
{
	public ExceptionExitPacket(byte[] data, int offset, State state)
	{
		super(data, offset, state);
		simplePacket(0x76, "ExceptionExitPacket");
	}
}

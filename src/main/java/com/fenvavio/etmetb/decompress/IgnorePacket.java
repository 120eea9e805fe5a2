package com.fenvavio.etmetb.decompress;

public class IgnorePacket extends Packet
{
	/**
	 * Create and parse the bytes for the certain packet type
	 * 
	 * @param data
	 *            the array which contains the packet
	 * @param offset
	 *            position of the packet header in the array
	 * @param state
	 *            current state of the system
	 */
	IgnorePacket(byte[] data, int offset, State state)
	{
		// The constructor is package-private, but decoding still reaches it through
		// getDeclaredConstructor.
		super(data, offset, state);
		// 0x66 is the format SupportedPackets.Ignore uses to select this class.
		simplePacket(0x66, "IgnorePacket");
	}
}

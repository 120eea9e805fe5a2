package com.fenvavio.etmetb.decompress;

/**
 * Unhandled Packet
 * This packet is to simply skip the current byte so
 * that a Resynchronise packet can be found.
 */
public class UnhandledPacket extends Packet 
{
	/**
	* Constructor of Unhandled packet.
	* Increases the offset in the trace buffer by 1
	* byte to get past the current incorrect byte.
	*/
	UnhandledPacket(byte[] data, int offset, State state)
	{
		super(data, offset, state);
		// This advances the inherited field, not the parameter. Moving on by exactly one byte
		// means the same unknown byte is never decoded twice.
		this.offset++;
	}
}

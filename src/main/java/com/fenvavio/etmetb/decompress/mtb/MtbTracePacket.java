/*
 * Reads the two words of one packet from the buffer when it is built and keeps them. The getters
 * split each word into an address, bits [31:1], and a flag, bit 0. The offset moves to the end of
 * the packet, where the decompressor reads the next one.
 */
package com.fenvavio.etmetb.decompress.mtb;

import com.fenvavio.etmetb.decompress.Packet;
import com.fenvavio.etmetb.decompress.State;

/**
 * One MTB trace packet: two little-endian words. The first holds the source address of a
 * non-sequential change of program flow in bits [31:1] and the A (atomic) bit in bit 0; the second
 * holds the destination address in bits [31:1] and the S (start) bit in bit 0, set on the first
 * packet after tracing (re)started.
 */
public class MtbTracePacket extends Packet {

	/** Bytes per packet. */
	public static final int SIZE = 8;

	private final int sourceWord;
	private final int destinationWord;

	/**
	 * Reads the packet at offset; getOffset() then points just past it.
	 */
	public MtbTracePacket(byte[] data, int offset, State state) {
		super(data, offset, state);
		sourceWord = readWord(offset);
		destinationWord = readWord(offset + 4);
		// getOffset() now returns offset + 8, the start of the next packet.
		this.offset = offset + SIZE;
	}

	private int readWord(int at) {
		// Each byte is masked with 0xFF so that a byte of 0x80 or above is not sign-extended over
		// the higher bytes. For example, bytes 01 10 00 20 give 0x20001001: address 0x20001000
		// with bit 0 set.
		return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8 | (data[at + 2] & 0xFF) << 16 | (data[at + 3] & 0xFF) << 24;
	}

	/**
	 * @return the source address, bit 0 clear
	 */
	public int getSourceAddress() {
		// ~1 clears bit 0 only; bits [31:1] are returned as stored.
		return sourceWord & ~1;
	}

	/**
	 * @return the destination address, bit 0 clear
	 */
	public int getDestinationAddress() {
		return destinationWord & ~1;
	}

	/**
	 * @return the A bit: the branch was an exception entry or return (atomic state)
	 */
	public boolean isAtomicState() {
		return (sourceWord & 1) != 0;
	}

	/**
	 * @return the S bit: the first packet after tracing started
	 */
	public boolean isStartPacket() {
		return (destinationWord & 1) != 0;
	}

	@Override
	public String toString() {
		return String.format("%s source 0x%08x%s destination 0x%08x%s", super.toString(), getSourceAddress(),
				isAtomicState() ? " (A)" : "", getDestinationAddress(), isStartPacket() ? " (S)" : "");
	}
}

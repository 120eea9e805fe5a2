/*
 * Picks the cycle-accurate or non-cycle-accurate P-header decoder from the state, parses the same
 * byte with it, and copies its offset so reading resumes after the header byte.
 */
package com.fenvavio.etmetb.decompress;

public class PHeaderPacketWrapper extends Packet {

	private PHeaderPacket actualPHPacket;
	
	PHeaderPacketWrapper(byte[] data, int offset, State state) {
		super(data, offset, state);
		if (state.isCycleAccurate()) {
			actualPHPacket = new PHeaderPacketCycleAccurate(data, offset, state);
		} else {
			actualPHPacket = new PHeaderPacketNonCycleAccurate(data, offset, state);
		}
		this.offset = actualPHPacket.getOffset();
	}
	
	public String toString() {
		return actualPHPacket.toString();
	}

	public PHeaderPacket getActualPacket() {
		return actualPHPacket;
	}

}

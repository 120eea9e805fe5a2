/*
 * Describes the register at offset 0x1E0 with SYNC_FREQ in bits 0 to 11, twelve bits, and ALL_BITS
 * spanning the whole word over it.
 */
package com.fenvavio.etmetb.registers.etm;

import com.fenvavio.etmetb.registers.IRegister;

/* ETM REGISTERS */

public enum ETMSYNCFR implements IRegister {
	/**
	 * Twelve bits hold values from 0 to 4095, and ALL_BITS overlaps these same bits.
	 */
	SYNC_FREQ(0, 11),
	ALL_BITS(0, 31);
	private final int start, end;

	ETMSYNCFR(final int start, final int end) {
		this.start = start;
		this.end = end;
	}

	ETMSYNCFR(final int start) {
		this.start = start;
		this.end = start;
	}

	public int getOffset() {
		return offset;
	}

	public int getStart() {
		return this.start;
	}

	public int getEnd() {
		return this.end;
	}

	public static final int offset = 0x1E0;
}

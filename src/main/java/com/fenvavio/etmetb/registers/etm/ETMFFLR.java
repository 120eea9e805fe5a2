/*
 * Describes the register at offset 0x2C with two overlapping views: FIFO_FULL_LEVEL in bits 0 to 7
 * and ALL_BITS across the whole 32-bit word.
 */
package com.fenvavio.etmetb.registers.etm;

import com.fenvavio.etmetb.registers.IRegister;

/* ETM REGISTERS */

public enum ETMFFLR implements IRegister {
	FIFO_FULL_LEVEL(0, 7),
	/**
	 * ALL_BITS shares bits 0 to 7 with FIFO_FULL_LEVEL, so the two constants do not mark separate
	 * fields.
	 */
	ALL_BITS(0, 31);
	private final int start, end;

	ETMFFLR(final int start, final int end) {
		this.start = start;
		this.end = end;
	}

	ETMFFLR(final int start) {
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

	public static final int offset = 0x2C;
}

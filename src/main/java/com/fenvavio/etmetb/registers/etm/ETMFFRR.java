/*
 * Splits the register at offset 0x28 into three fields that do not overlap: bits 0 to 7, bits 8 to
 * 23 (sixteen bits) and the single bit 24.
 */
package com.fenvavio.etmetb.registers.etm;

import com.fenvavio.etmetb.registers.IRegister;

/* ETM REGISTERS */

public enum ETMFFRR implements IRegister {
	/**
	 * INCLUDE_EXCLUDE uses the one-bit form, so its start and end are both 24.
	 */
	INCLUDE_EXCLUDE(24),
	MMD_SELECT_BITS(8, 23),
	ADDRESS_COMP_SELECT_BITS(0, 7);
	private final int start, end;

	ETMFFRR(final int start, final int end) {
		this.start = start;
		this.end = end;
	}

	ETMFFRR(final int start) {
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

	public static final int offset = 0x28;
}

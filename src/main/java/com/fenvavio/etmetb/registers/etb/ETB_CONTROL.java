/*
 * Maps the register at offset 0x20 to its only field, TraceCaptEn, a single bit at position 0.
 */
package com.fenvavio.etmetb.registers.etb;

import com.fenvavio.etmetb.registers.IRegister;

/* ETB REGISTERS */

public enum ETB_CONTROL implements IRegister {
	TraceCaptEn(0);
	private final int start;
	private final int end;

	ETB_CONTROL(final int start, final int end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * One-bit constructor: start and end hold the same position, here both 0.
	 */
	ETB_CONTROL(final int start) {
		this.start = start;
		this.end = start;
	}

	public int getStart() {
		return this.start;
	}

	public int getEnd() {
		return this.end;
	}

	public int getOffset() {
		return offset;
	}

	public static final int offset = 0x20;
}

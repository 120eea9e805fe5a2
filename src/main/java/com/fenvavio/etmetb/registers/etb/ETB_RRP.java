/*
 * Describes the register at offset 0x14 as a single field, POINTER, covering bits 0 through 31.
 */
package com.fenvavio.etmetb.registers.etb;

import com.fenvavio.etmetb.registers.IRegister;

/* ETB REGISTERS */

public enum ETB_RRP implements IRegister {
	POINTER(0, 31);
	private final int start;
	private final int end;

	ETB_RRP(final int start, final int end) {
		this.start = start;
		this.end = end;
	}

	ETB_RRP(final int start) {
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

	/**
	 * The offset is static, so POINTER and any other constant report the same value.
	 */
	public static final int offset = 0x14;
}

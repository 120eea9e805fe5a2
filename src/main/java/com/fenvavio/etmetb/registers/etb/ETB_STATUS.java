/*
 * Names four one-bit flags of the register at offset 0xC, declared from bit 0 upward: Full,
 * Triggered, AcqComp, DFEmpty.
 */
package com.fenvavio.etmetb.registers.etb;

import com.fenvavio.etmetb.registers.IRegister;

/* ETB REGISTERS */

public enum ETB_STATUS implements IRegister {
	/**
	 * Each constant uses the single-argument form, so start equals end; for example, AcqComp has
	 * start 2 and end 2.
	 */
	Full(0), Triggered(1), AcqComp(2), DFEmpty(3);
	private final int start;
	private final int end;

	ETB_STATUS(final int start, final int end) {
		this.start = start;
		this.end = end;
	}

	ETB_STATUS(final int start) {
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

	public static final int offset = 0xC;
}

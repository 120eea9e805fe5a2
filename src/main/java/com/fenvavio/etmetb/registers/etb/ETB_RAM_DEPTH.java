/*
 * Describes the register at offset 0x4 as one field, DEPTH, spanning bits 0 through 31.
 */
package com.fenvavio.etmetb.registers.etb;

import com.fenvavio.etmetb.registers.IRegister;

/* ETB REGISTERS */

public enum ETB_RAM_DEPTH implements IRegister {
	DEPTH(0, 31);
	private final int start;
	private final int end;

	/**
	 * Start and end are inclusive bit positions, and the single-argument form below sets both to
	 * the same bit.
	 */
	ETB_RAM_DEPTH(final int start, final int end) {
		this.start = start;
		this.end = end;
	}

	ETB_RAM_DEPTH(final int start) {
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

	public static final int offset = 0x4;
}

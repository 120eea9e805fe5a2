/*
 * Describes the register at offset 0x10 as a single field, DATA, covering bits 0 through 31.
 */
package com.fenvavio.etmetb.registers.etb;

import com.fenvavio.etmetb.registers.IRegister;

/* ETB REGISTERS */

public enum ETB_RRD implements IRegister {
	DATA(0, 31);
	private final int start;
	private final int end;

	ETB_RRD(final int start, final int end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * One-bit form that copies start into end; DATA uses the two-argument form above.
	 */
	ETB_RRD(final int start) {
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

	public static final int offset = 0x10;
}

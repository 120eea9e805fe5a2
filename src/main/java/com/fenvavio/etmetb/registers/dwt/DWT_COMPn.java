/*
 * Describes one register at offset 0x20 whose only field, VALUE, covers the whole 32-bit word,
 * bits 0 through 31.
 */
package com.fenvavio.etmetb.registers.dwt;

import com.fenvavio.etmetb.registers.IRegister;

/* DWT REGISTERS */

public enum DWT_COMPn implements IRegister {
	VALUE(0, 31);
	private final int start;
	private final int end;

	DWT_COMPn(final int start, final int end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * The single-bit form sets end equal to start, so start and end are both inclusive bit
	 * positions.
	 */
	DWT_COMPn(final int start) {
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

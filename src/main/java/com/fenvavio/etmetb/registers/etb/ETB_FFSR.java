/*
 * Names the two status bits of the register at offset 0x300: bit 1 is FT_STOPPED and bit 0 is
 * FL_IN_PROG.
 */
package com.fenvavio.etmetb.registers.etb;

import com.fenvavio.etmetb.registers.IRegister;

public enum ETB_FFSR implements IRegister {
	FT_STOPPED(1),
	FL_IN_PROG(0);

	private final int start;
	private final int end;

	ETB_FFSR(final int start, final int end) {
		this.start = start;
		this.end = end;
	}

	ETB_FFSR(final int start) {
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
	 * Four below the offset 0x304 that ETB_FFCR uses in this package.
	 */
	public static final int offset = 0x300;
}

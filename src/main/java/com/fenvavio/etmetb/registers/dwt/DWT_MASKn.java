/*
 * Describes the register at offset 0x24 as one field, VALUE, spanning all 32 bits from 0 to 31.
 */
package com.fenvavio.etmetb.registers.dwt;

import com.fenvavio.etmetb.registers.IRegister;

/* DWT REGISTERS */

public enum DWT_MASKn implements IRegister {
	VALUE(0, 31);
	private final int start;
	private final int end;

	DWT_MASKn(final int start, final int end) {
		this.start = start;
		this.end = end;
	}

	DWT_MASKn(final int start) {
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
	 * The offset is static, so every constant reports the same value through getOffset.
	 */
	public static final int offset = 0x24;
}

/*
 * Describes the register at offset 0xFB0 as one field, ACCESS, spanning bits 0 through 31.
 */
package com.fenvavio.etmetb.registers.etm;

import com.fenvavio.etmetb.registers.IRegister;

/* ETM REGISTERS */

public enum ETMLAR implements IRegister {
	ACCESS(0, 31);
	private final int start, end;

	ETMLAR(final int start, final int end) {
		this.start = start;
		this.end = end;
	}

	ETMLAR(final int start) {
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

	/**
	 * The offset is static, so ACCESS and any constant added later share it.
	 */
	public static final int offset = 0xFB0;
}

/*
 * Describes the register at offset 0x8, whose only field, Width, covers bits 0 through 5: six
 * bits, so values from 0 to 63 fit.
 */
package com.fenvavio.etmetb.registers.etb;

import com.fenvavio.etmetb.registers.IRegister;

/* ETB REGISTERS */

public enum ETB_RAM_WIDTH implements IRegister {
	Width(0, 5);
	private final int start;
	private final int end;

	ETB_RAM_WIDTH(final int start, final int end) {
		this.start = start;
		this.end = end;
	}

	ETB_RAM_WIDTH(final int start) {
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
	 * The offset is static, so getOffset returns 0x8 for Width as it would for any other constant.
	 */
	public static final int offset = 0x8;
}

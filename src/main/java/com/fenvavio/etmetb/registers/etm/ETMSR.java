/*
 * Names four one-bit status fields of the register at offset 0x10, declared from bit 3 down to bit
 * 0.
 */
package com.fenvavio.etmetb.registers.etm;

import com.fenvavio.etmetb.registers.IRegister;

/* ETM REGISTERS */

public enum ETMSR implements IRegister {
	TRIGGER(3),
	TRACE_STATUS(2),
	PROGRAMMING_BIT_STATUS(1),
	UNTRACED_OVERFLOW(0);
	private final int start;
	private final int end;

	ETMSR(final int start, final int end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * Every constant here goes through this form, so each one reports start equal to end.
	 */
	ETMSR(final int start) {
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

	public static final int offset = 0x10;
}

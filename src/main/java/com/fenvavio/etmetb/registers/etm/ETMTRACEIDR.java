/*
 * Describes the register at offset 0x200 with one field, TRACE_ID, in bits 0 to 6: seven bits, so
 * values from 0 to 127 fit.
 */
package com.fenvavio.etmetb.registers.etm;

import com.fenvavio.etmetb.registers.IRegister;

/* ETM REGISTERS */

public enum ETMTRACEIDR implements IRegister {
	TRACE_ID(0, 6);
	private final int start;
	private final int end;

	ETMTRACEIDR(final int start, final int end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * One-bit form that copies start into end; TRACE_ID uses the two-argument form above.
	 */
	ETMTRACEIDR(final int start) {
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

	public static final int offset = 0x200;
}

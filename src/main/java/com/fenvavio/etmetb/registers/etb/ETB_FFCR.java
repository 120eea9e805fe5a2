/*
 * Lists the one-bit fields of the register at offset 0x304, each built through the single-argument
 * constructor so that start equals end.
 */
package com.fenvavio.etmetb.registers.etb;

import com.fenvavio.etmetb.registers.IRegister;

public enum ETB_FFCR implements IRegister {
	/**
	 * The constants run from bit 13 down to bit 0, and bits 2, 3, 7 and 11 have no constant.
	 */
	STOP_TRIG(13),
	STOP_FL(12),
	TRIG_FL(10),
	TRIG_EVT(9),
	TRIG_IN(8),
	F_ON_MAN(6),
	F_ON_TRIG(5),
	F_ON_FL_IN(4),
	En_F_CONT(1),
	EN_FTC(0);

	private final int start;
	private final int end;

	ETB_FFCR(final int start, final int end) {
		this.start = start;
		this.end = end;
	}

	ETB_FFCR(final int start) {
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

	public static final int offset = 0x304;
}

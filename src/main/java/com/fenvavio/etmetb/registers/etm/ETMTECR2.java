/*
 * Names sixteen one-bit fields of the register at offset 0x1C, bits 0 through 15, one field to
 * each constant.
 */
package com.fenvavio.etmetb.registers.etm;

import com.fenvavio.etmetb.registers.IRegister;

/* ETM REGISTERS */

public enum ETMTECR2 implements IRegister {
	/**
	 * INC_EXC_CONTROL_COMP_n sits at bit n minus 1, so each constant's ordinal equals its bit;
	 * reordering the list would break that match.
	 */
	INC_EXC_CONTROL_COMP_1(0),
	INC_EXC_CONTROL_COMP_2(1),
	INC_EXC_CONTROL_COMP_3(2),
	INC_EXC_CONTROL_COMP_4(3),
	INC_EXC_CONTROL_COMP_5(4),
	INC_EXC_CONTROL_COMP_6(5),
	INC_EXC_CONTROL_COMP_7(6),
	INC_EXC_CONTROL_COMP_8(7),
	INC_EXC_CONTROL_COMP_9(8),
	INC_EXC_CONTROL_COMP_10(9),
	INC_EXC_CONTROL_COMP_11(10),
	INC_EXC_CONTROL_COMP_12(11),
	INC_EXC_CONTROL_COMP_13(12),
	INC_EXC_CONTROL_COMP_14(13),
	INC_EXC_CONTROL_COMP_15(14),
	INC_EXC_CONTROL_COMP_16(15);
	private final int start;
	private final int end;

	ETMTECR2(final int start, final int end) {
		this.start = start;
		this.end = end;
	}

	ETMTECR2(final int start) {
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

	public static final int offset = 0x1C;
}

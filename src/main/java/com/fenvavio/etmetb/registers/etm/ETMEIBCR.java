/*
 * Names eight one-bit fields of the register at offset 0x1F4, bits 0 through 7, one field to each
 * bit.
 */
package com.fenvavio.etmetb.registers.etm;

import com.fenvavio.etmetb.registers.IRegister;

/* ETM REGISTERS */

public enum ETMEIBCR implements IRegister {
	/**
	 * SAMPLING_BEHAVIOUR_n sits at bit n minus 1, so SAMPLING_BEHAVIOUR_8 is bit 7 and each
	 * constant's ordinal equals its bit.
	 */
	SAMPLING_BEHAVIOUR_1(0),
	SAMPLING_BEHAVIOUR_2(1),
	SAMPLING_BEHAVIOUR_3(2),
	SAMPLING_BEHAVIOUR_4(3),
	SAMPLING_BEHAVIOUR_5(4),
	SAMPLING_BEHAVIOUR_6(5),
	SAMPLING_BEHAVIOUR_7(6),
	SAMPLING_BEHAVIOUR_8(7);

	/**
	 * Both fields are set once in a constructor, and the one-bit form copies start into end.
	 */
	private final int start, end;

	ETMEIBCR(final int start, final int end) {
		this.start = start;
		this.end = end;
	}
	ETMEIBCR(final int start) {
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

	public static final int offset = 0x1F4;
}

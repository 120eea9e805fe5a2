/*
 * Describes the register at offset 0x20 as three adjacent fields plus one field that covers all of
 * them.
 */
package com.fenvavio.etmetb.registers.etm;

import com.fenvavio.etmetb.registers.IRegister;

/* ETM REGISTERS */

public enum ETMTEEVR implements IRegister {
	/**
	 * EVENT spans bits 0 to 16, the union of RESOURCE_A (0 to 6, seven bits), RESOURCE_B (7 to 13,
	 * seven bits) and FUNCTION (14 to 16, three bits): 7 + 7 + 3 = 17 bits.
	 */
	EVENT(0, 16),
	FUNCTION(14, 16),
	RESOURCE_A(0, 6),
	RESOURCE_B(7, 13);
	private final int start;
	private final int end;

	ETMTEEVR(final int start, final int end) {
		this.start = start;
		this.end = end;
	}

	ETMTEEVR(final int start) {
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

	public static final int offset = 0x20;
}

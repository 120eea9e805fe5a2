/*
 * Describes the register at offset 0x1C as one field, TriggerCount, covering bits 0 through 31.
 */
package com.fenvavio.etmetb.registers.etb;

import com.fenvavio.etmetb.registers.IRegister;

/* ETB REGISTERS */

public enum ETB_TRIGGER implements IRegister {
	TriggerCount(0, 31);
	private final int start;
	private final int end;

	ETB_TRIGGER(final int start, final int end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * One-bit form that copies start into end; TriggerCount uses the two-argument form above.
	 */
	ETB_TRIGGER(final int start) {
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

	public static final int offset = 0x1C;
}

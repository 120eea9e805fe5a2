/*
 * Names sixteen one-bit fields of the register at offset 0x1F0: eight start selects at bits 0 to 7
 * and eight stop selects at bits 16 to 23. getCached returns a constant by ordinal from an array
 * that is filled once from values().
 */
package com.fenvavio.etmetb.registers.etm;

import com.fenvavio.etmetb.registers.IRegister;

/* ETM REGISTERS */

public enum ETMTESSEICR implements IRegister {
	START_RESOURCE_SELECT_1(0),
	START_RESOURCE_SELECT_2(1),
	START_RESOURCE_SELECT_3(2),
	START_RESOURCE_SELECT_4(3),
	START_RESOURCE_SELECT_5(4),
	START_RESOURCE_SELECT_6(5),
	START_RESOURCE_SELECT_7(6),
	START_RESOURCE_SELECT_8(7),
	/**
	 * The stop selects skip bits 8 to 15, so their bit is the ordinal plus 8; for example,
	 * STOP_RESOURCE_SELECT_1 has ordinal 8 and bit 16.
	 */
	STOP_RESOURCE_SELECT_1(16),
	STOP_RESOURCE_SELECT_2(17),
	STOP_RESOURCE_SELECT_3(18),
	STOP_RESOURCE_SELECT_4(19),
	STOP_RESOURCE_SELECT_5(20),
	STOP_RESOURCE_SELECT_6(21),
	STOP_RESOURCE_SELECT_7(22),
	STOP_RESOURCE_SELECT_8(23);
	private final int start;
	private final int end;

	/**
	 * Filled when the enum class initialises, after the constants exist; values() returns a new
	 * array on each call, and this one is built only once.
	 */
	private static final ETMTESSEICR[] valueCache = ETMTESSEICR.values();

	ETMTESSEICR(final int start, final int end) {
		this.start = start;
		this.end = end;
	}

	ETMTESSEICR(final int start) {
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
	 * The index is the ordinal, not the bit: index 8 gives STOP_RESOURCE_SELECT_1 at bit 16, and
	 * an index outside 0 to 15 throws ArrayIndexOutOfBoundsException.
	 */
	public static ETMTESSEICR getCached(final int index) {
		return valueCache[index];
	}

	public static final int offset = 0x1F0;
}

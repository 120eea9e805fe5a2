/*
 * Names the bit fields of the register at offset 0x00. Each constant holds an inclusive start and
 * end bit, and the constants run from the highest bit down to bit 0.
 */
package com.fenvavio.etmetb.registers.dwt;

import com.fenvavio.etmetb.registers.IRegister;

/* DWT REGISTERS */

public enum DWT_CTRL implements IRegister {
	/**
	 * Multi-bit fields: NUMCOMP spans bits 28 to 31, four bits, as do POSTCNT (5 to 8) and
	 * POSTPRESET (1 to 4), while SYNCTAP spans two.
	 */
	NUMCOMP(28, 31),
	NOTRCPKT(27),
	NOEXTTRIG(26),
	NOCYCCNT(25),
	NOPRFCNT(24),
	CYCEVTENA(22),
	FOLDEVTENA(21),
	LSUEVTENA(20),
	SLEEPEVTENA(19),
	EXCEVTENA(18),
	CPIEVTENA(17),
	EXCTRCENA(16),
	PCSAMPLENA(12),
	SYNCTAP(10, 11),
	CYCTAP(9),
	POSTCNT(5, 8),
	POSTPRESET(1, 4),
	CYCCNTENA(0);
	private final int start;
	private final int end;

	DWT_CTRL(final int start, final int end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * One-bit fields such as CYCCNTENA(0) store start and end both as 0.
	 */
	DWT_CTRL(final int start) {
		this.start = start;
		this.end = start;
	}

	public static final int offset = 0x00;

	public int getOffset() {
		return offset;
	}

	public int getStart() {
		return this.start;
	}

	public int getEnd() {
		return this.end;
	}
}

/*
 * Lists the fields of the register at offset 0x28, four above the offsets of DWT_COMPn (0x20) and
 * DWT_MASKn (0x24) in the same package.
 */
package com.fenvavio.etmetb.registers.dwt;

import com.fenvavio.etmetb.registers.IRegister;

/* DWT REGISTERS */

public enum DWT_FUNCTIONn implements IRegister {
	MATCHED(24),
	DATAVADDR1(16, 19),
	DATAVADDR0(12, 15),
	DATAVSIZE(10, 11),
	LNK1ENA(9),
	DATAVMATCH(8),
	CYCMATCH(7),
	EMITRANGE(5),
	/**
	 * FUNCTION uses the two-argument form for bits 0 to 3, as do the four-bit DATAVADDR0 and
	 * DATAVADDR1 fields; the single-argument constants are one bit wide.
	 */
	FUNCTION(0,3);
	private final int start;
	private final int end;

	DWT_FUNCTIONn(final int start, final int end) {
		this.start = start;
		this.end = end;
	}

	DWT_FUNCTIONn(final int start) {
		this.start = start;
		this.end = start;
	}
	public final static int offset = 0x28;
	
	public int getStart() {
		return this.start;
	}

	public int getEnd() {
		return this.end;
	}
	
	public int getOffset() {
		return offset;
	}

}

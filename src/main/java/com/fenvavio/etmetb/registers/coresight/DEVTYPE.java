/*
 * Splits the low byte of the register at offset 0xFCC into two four-bit fields. Each field is
 * given as a first and last bit along with the shared offset.
 */
package com.fenvavio.etmetb.registers.coresight;

import com.fenvavio.etmetb.registers.IRegister;

public enum DEVTYPE implements IRegister {
	/**
	 * The high nibble is declared first, so ordinal 0 refers to bits 4 to 7.
	 */
	SUB_TYPE(4, 7),
	MAJOR_TYPE(0, 3)
	; 
	
	public static final int offset = 0xFCC;
	
	private final int start;
	private final int end;
	
	private DEVTYPE(int start, int end) {
		this.start = start;
		this.end = end;
	}
	
	private DEVTYPE(int index) {
		this.start = index;
		this.end = index;
	}

	@Override
	public int getStart() {
		return start;
	}

	@Override
	public int getEnd() {
		return end;
	}

    @Override
    public int getOffset() {
        return offset;
    }
	
}

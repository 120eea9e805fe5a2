/*
 * Splits the low byte of the register at offset 0xFD0 into two four-bit fields. Each field is
 * exposed through its first bit, its last bit and the offset.
 */
package com.fenvavio.etmetb.registers.coresight;

import com.fenvavio.etmetb.registers.IRegister;

public enum PERIPHERAL_ID4 implements IRegister {
	/**
	 * The high nibble is declared first, so ordinal 0 refers to bits 4 to 7.
	 */
	FOUR_K_COUNT(4, 7),
	JEP106_CONT(0, 3)
	; 
	
	public static final int offset = 0xFD0;
	
	private final int start;
	private final int end;
	
	private PERIPHERAL_ID4(int start, int end) {
		this.start = start;
		this.end = end;
	}
	
	private PERIPHERAL_ID4(int index) {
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

/*
 * Splits the low byte of the register at offset 0xFE4 into two four-bit fields. Each field is
 * reported by its first and last bit and the shared offset.
 */
package com.fenvavio.etmetb.registers.coresight;

import com.fenvavio.etmetb.registers.IRegister;

public enum PERIPHERAL_ID1 implements IRegister {
	/**
	 * The low nibble is declared first, so ordinal order follows bit order here.
	 */
	PART_NUMBER_8_11(0, 3),
	JEP106_ID_CODE_0_3(4, 7)
	; 
	
	public static final int offset = 0xFE4;
	
	private final int start;
	private final int end;
	
	private PERIPHERAL_ID1(int start, int end) {
		this.start = start;
		this.end = end;
	}
	
	private PERIPHERAL_ID1(int index) {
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

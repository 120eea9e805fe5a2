/*
 * Splits the low byte of the register at offset 0xFE8 into three fields: a three-bit field, a
 * one-bit flag and a four-bit field. Together they cover bits 0 to 7 with no gaps.
 */
package com.fenvavio.etmetb.registers.coresight;

import com.fenvavio.etmetb.registers.IRegister;

public enum PERIPHERAL_ID2 implements IRegister {
	JEP106_ID_4_6(0, 2),
	/**
	 * Bit 3 sits between the two wider fields, so it uses the single-index constructor.
	 */
	JEP_USED(3),
	REVISION(4, 7)
	; 
	
	public static final int offset = 0xFE8;
	
	private final int start;
	private final int end;
	
	private PERIPHERAL_ID2(int start, int end) {
		this.start = start;
		this.end = end;
	}
	
	private PERIPHERAL_ID2(int index) {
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

/*
 * Gives one eight-bit field, bits 0 to 7, of the register at offset 0xFE0. The field is reported
 * through the start, end and offset getters.
 */
package com.fenvavio.etmetb.registers.coresight;

import com.fenvavio.etmetb.registers.IRegister;

public enum PERIPHERAL_ID0 implements IRegister {
	PART_NUMBER_07(0, 7)
	; 
	
	public static final int offset = 0xFE0;
	
	private final int start;
	private final int end;
	
	private PERIPHERAL_ID0(int start, int end) {
		this.start = start;
		this.end = end;
	}
	
	private PERIPHERAL_ID0(int index) {
		this.start = index;
		this.end = index;
	}

	@Override
	public int getStart() {
		return start;
	}

	@Override
	public int getEnd() {
		// Returns 7 for the only constant, which is the field's highest bit.
		return end;
	}

    @Override
    public int getOffset() {
        return offset;
    }
	
}

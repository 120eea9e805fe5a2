/*
 * Holds one eight-bit field, bits 0 to 7, of the register at offset 0xFF8. The field is exposed
 * through the start, end and offset getters.
 */
package com.fenvavio.etmetb.registers.coresight;

import com.fenvavio.etmetb.registers.IRegister;

public enum COMPONENT_ID2 implements IRegister {
	PREAMBLE(0, 7)
	; 
	
	public static final int offset = 0xFF8;
	
	private final int start;
	private final int end;
	
	private COMPONENT_ID2(int start, int end) {
		this.start = start;
		this.end = end;
	}
	
	/**
	 * Both bounds are set to one index, which gives a one-bit field.
	 */
	private COMPONENT_ID2(int index) {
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

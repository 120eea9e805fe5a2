/*
 * Treats bits 0 to 7 of the register at offset 0xFD4 as one field, ALL. The start, end and offset
 * getters return its bounds and offset.
 */
package com.fenvavio.etmetb.registers.coresight;

import com.fenvavio.etmetb.registers.IRegister;

public enum PERIPHERAL_ID5 implements IRegister {
	ALL(0, 7)
	; 
	
	/**
	 * The offset is static and shared by every constant, and getOffset returns it unchanged.
	 */
	public static final int offset = 0xFD4;
	
	private final int start;
	private final int end;
	
	private PERIPHERAL_ID5(int start, int end) {
		this.start = start;
		this.end = end;
	}
	
	private PERIPHERAL_ID5(int index) {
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

/*
 * Treats bits 0 to 7 of the register at offset 0xFD8 as one field, ALL. The start, end and offset
 * getters return its bounds and offset.
 */
package com.fenvavio.etmetb.registers.coresight;

import com.fenvavio.etmetb.registers.IRegister;

public enum PERIPHERAL_ID6 implements IRegister {
	ALL(0, 7)
	; 
	
	public static final int offset = 0xFD8;
	
	/**
	 * start holds the field's lowest bit, which is 0 here, and end holds its highest, which is 7.
	 */
	private final int start;
	private final int end;
	
	private PERIPHERAL_ID6(int start, int end) {
		this.start = start;
		this.end = end;
	}
	
	private PERIPHERAL_ID6(int index) {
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

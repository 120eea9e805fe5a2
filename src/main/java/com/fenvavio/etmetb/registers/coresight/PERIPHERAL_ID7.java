/*
 * Treats bits 0 to 7 of the register at offset 0xFDC as one field, ALL. The start, end and offset
 * getters return its bounds and offset.
 */
package com.fenvavio.etmetb.registers.coresight;

import com.fenvavio.etmetb.registers.IRegister;

public enum PERIPHERAL_ID7 implements IRegister {
	ALL(0, 7)
	; 
	
	public static final int offset = 0xFDC;
	
	private final int start;
	private final int end;
	
	private PERIPHERAL_ID7(int start, int end) {
		this.start = start;
		this.end = end;
	}
	
	private PERIPHERAL_ID7(int index) {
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
        // Returns the class-wide offset, which is the same for every constant.
        return offset;
    }
	
}

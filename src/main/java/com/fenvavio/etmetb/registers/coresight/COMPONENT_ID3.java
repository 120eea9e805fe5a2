/*
 * Holds one eight-bit field, bits 0 to 7, of the register at offset 0xFFC. The single constant
 * reports those bounds and the class-wide offset.
 */
package com.fenvavio.etmetb.registers.coresight;

import com.fenvavio.etmetb.registers.IRegister;

public enum COMPONENT_ID3 implements IRegister {
	PREAMBLE(0, 7)
	; 
	
	public static final int offset = 0xFFC;
	
	private final int start;
	private final int end;
	
	private COMPONENT_ID3(int start, int end) {
		this.start = start;
		this.end = end;
	}
	
	private COMPONENT_ID3(int index) {
		this.start = index;
		this.end = index;
	}

	@Override
	public int getStart() {
		// Returns the lowest bit, which is 0 for PREAMBLE.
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

/*
 * Defines one field, PREAMBLE, over the low eight bits of the register at offset 0xFF0. The
 * getters return its bit bounds and the shared offset.
 */
package com.fenvavio.etmetb.registers.coresight;

import com.fenvavio.etmetb.registers.IRegister;

public enum COMPONENT_ID0 implements IRegister {
	PREAMBLE(0, 7)
	; 
	
	public static final int offset = 0xFF0;
	
	private final int start;
	private final int end;
	
	private COMPONENT_ID0(int start, int end) {
		this.start = start;
		this.end = end;
	}
	
	/**
	 * This constructor sets start and end to the same index, which gives a one-bit field.
	 */
	private COMPONENT_ID0(int index) {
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

/*
 * Splits the low byte of the register at offset 0xFF4 into two four-bit fields. Each field is
 * reported by its first and last bit and the shared offset.
 */
package com.fenvavio.etmetb.registers.coresight;

import com.fenvavio.etmetb.registers.IRegister;

public enum COMPONENT_ID1 implements IRegister {
	/**
	 * The high nibble is declared first, so ordinal order runs opposite to bit order.
	 */
	COMPONENT_CLASS(4, 7),
	PREAMBLE(0, 3)
	; 
	
	public static final int offset = 0xFF4;
	
	private final int start;
	private final int end;
	
	private COMPONENT_ID1(int start, int end) {
		this.start = start;
		this.end = end;
	}
	
	private COMPONENT_ID1(int index) {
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

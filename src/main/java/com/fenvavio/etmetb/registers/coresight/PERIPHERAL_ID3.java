/*
 * Splits the low byte of the register at offset 0xFEC into two four-bit fields. Each field is
 * reported by its bit bounds and the shared offset.
 */
package com.fenvavio.etmetb.registers.coresight;

import com.fenvavio.etmetb.registers.IRegister;

public enum PERIPHERAL_ID3 implements IRegister {
	/**
	 * The low nibble is listed first, so ordinal order matches bit order.
	 */
	CUSTOMER_MOD(0, 3),
	REV_AND(4, 7)
	; 
	
	public static final int offset = 0xFEC;
	
	private final int start;
	private final int end;
	
	private PERIPHERAL_ID3(int start, int end) {
		this.start = start;
		this.end = end;
	}
	
	private PERIPHERAL_ID3(int index) {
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

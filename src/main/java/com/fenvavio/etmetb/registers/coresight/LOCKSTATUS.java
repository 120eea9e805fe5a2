/*
 * Lists three one-bit fields of the register at offset 0xFB4. Each is built by the single-index
 * constructor, so start equals end.
 */
package com.fenvavio.etmetb.registers.coresight;

import com.fenvavio.etmetb.registers.IRegister;

public enum LOCKSTATUS implements IRegister {
	/**
	 * The fields are declared as bits 0, 2 and 1, so ordinal() does not match the bit index; use
	 * getStart for the bit.
	 */
	EXISTS(0),
	EIGHT_BIT_IMPLEMENTATION(2),
	LOCKED(1)
	;

	public static final int offset = 0xFB4;
	
	private final int start;
	private final int end;
	
	private LOCKSTATUS(int start, int end) {
		this.start = start;
		this.end = end;
	}
	
	private LOCKSTATUS(int index) {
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

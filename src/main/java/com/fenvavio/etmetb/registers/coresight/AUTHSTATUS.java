/*
 * Maps four two-bit fields of the register at offset 0xFB8. Each field is held as a first and last
 * bit, and the interface getters return those bits with the shared offset.
 */
package com.fenvavio.etmetb.registers.coresight;

import com.fenvavio.etmetb.registers.IRegister;

public enum AUTHSTATUS implements IRegister {
	/**
	 * The fields tile bits 0 to 7 in pairs, so each one reads as a value from 0 to 3.
	 */
	NON_SECURE_INVASIVE_DEBUG(0, 1),
	NON_SECURE_NON_INVASIVE_DEBUG(2, 3),
	SECURE_INVASIVE_DEBUG(4, 5),
	SECURE_NON_INVASIVE_DEBUG(6, 7)
	;

	public static final int offset = 0xFB8;
	
	private final int start;
	private final int end;
	
	private AUTHSTATUS(int start, int end) {
		this.start = start;
		this.end = end;
	}
	
	private AUTHSTATUS(int index) {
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

/*
 * Describes two views of the register at offset 0xFB0: a full 32-bit field and an eight-bit field.
 * Each view has its own bit bounds and uses the shared offset.
 */
package com.fenvavio.etmetb.registers.coresight;

import com.fenvavio.etmetb.registers.IRegister;

public enum LOCKACCESS implements IRegister {
	ACCESS_32(0, 31),
	/**
	 * ACCESS_8 overlaps the low eight bits of ACCESS_32, so both constants cover bits 0 to 7.
	 */
	ACCESS_8(0, 7)
	;

	public static final int offset = 0xFB0;
	
	private final int start;
	private final int end;
	
	private LOCKACCESS(int start, int end) {
		this.start = start;
		this.end = end;
	}
	
	private LOCKACCESS(int index) {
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

/*
 * Exposes the whole 32-bit register at offset 0xFC8 as one field named ALL. Its bounds, 0 and 31,
 * are returned through the getters.
 */
package com.fenvavio.etmetb.registers.coresight;

import com.fenvavio.etmetb.registers.IRegister;

public enum DEVID implements IRegister {
	/**
	 * Bounds 0 to 31 cover every bit of an int.
	 */
	ALL(0, 31)
	;

	public static final int offset = 0xFC8;
	
	private final int start;
	private final int end;
	
	private DEVID(int start, int end) {
		this.start = start;
		this.end = end;
	}
	
	private DEVID(int index) {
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

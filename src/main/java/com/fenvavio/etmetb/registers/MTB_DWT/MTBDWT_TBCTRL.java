/*
 * Lists bit fields of one register at offset 0x200, and all of them share that offset. Each
 * constant keeps the first and last bit of its field and returns them through the interface
 * getters.
 */
package com.fenvavio.etmetb.registers.MTB_DWT;

import com.fenvavio.etmetb.registers.IRegister;

public enum MTBDWT_TBCTRL implements IRegister {
	/**
	 * NUMCOMP spans four bits, 28 to 31, so it holds a value from 0 to 15.
	 */
	NUMCOMP(28, 31),
	ACOMP1(1),
	ACOMP0(0)
	;
	
	public static final int offset = 0x200;
	
	private final int start;
	private final int end;
	
	private MTBDWT_TBCTRL(int start, int end) {
		this.start = start;
		this.end = end;
	}
	
	private MTBDWT_TBCTRL(int index) {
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

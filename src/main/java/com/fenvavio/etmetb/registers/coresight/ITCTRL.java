/*
 * Names a single one-bit field, bit 0 of the register at offset 0xF00. The enum's bit-bound and
 * offset getters expose it.
 */
package com.fenvavio.etmetb.registers.coresight;

import com.fenvavio.etmetb.registers.IRegister;

public enum ITCTRL implements IRegister {
	/**
	 * The one-argument constructor makes both start and end 0.
	 */
	INTEGRATION_MODE(0)
	;

	public static final int offset = 0xF00;
	
	private final int start;
	private final int end;
	
	private ITCTRL(int start, int end) {
		this.start = start;
		this.end = end;
	}
	
	private ITCTRL(int index) {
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

/*
 * Maps the register at offset 0x0C as one field, BASE, covering all 32 positions from 0 to 31. The
 * getters return these bounds and the offset to IRegister users.
 */
package com.fenvavio.etmetb.registers.mtb;

import com.fenvavio.etmetb.registers.IRegister;

public enum MTB_BASE implements IRegister {
    BASE(0, 31); // SRAM Base address

    private final int start;
    private final int end;
    public static final int offset = 0x0C;

    MTB_BASE(int start, int end) {
        this.start = start;
        this.end = end;
    }

    MTB_BASE(int start) {
        this.start = start;
        this.end = start;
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

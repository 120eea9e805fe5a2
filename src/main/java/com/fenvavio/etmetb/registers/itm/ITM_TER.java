/*
 * Exposes the register at offset 0xE00 as a single field, ALL, covering positions 0 to 31, the
 * whole 32-position word.
 */
package com.fenvavio.etmetb.registers.itm;

import com.fenvavio.etmetb.registers.IRegister;

public enum ITM_TER implements IRegister {
    ALL(0, 31);  // 32 stimulus port bits

    public static final int offset = 0xE00;

    private final int start;
    private final int end;

    ITM_TER(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Sets end equal to start for a field one position wide; ALL uses the two-argument form.
     */
    ITM_TER(int start) {
        this.start = start;
        this.end = start;
    }

    @Override
    public int getOffset() {
        return offset;
    }

    @Override
    public int getStart() {
        return start;
    }

    @Override
    public int getEnd() {
        return end;
    }

}

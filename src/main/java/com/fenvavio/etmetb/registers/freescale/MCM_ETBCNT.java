/*
 * Defines one field, COUNTER, covering positions 0 through 10 of the register at offset 0x1c. Both
 * ends are included, so that is 11 positions. The one-argument constructor makes end equal start.
 */
package com.fenvavio.etmetb.registers.freescale;

import com.fenvavio.etmetb.registers.IRegister;

public enum MCM_ETBCNT implements IRegister {
    COUNTER(0, 10);

    public static final int offset = 0x1c;

    private final int start;
    private final int end;

    MCM_ETBCNT(int start, int end) {
        this.start = start;
        this.end = end;
    }

    MCM_ETBCNT(int start) {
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

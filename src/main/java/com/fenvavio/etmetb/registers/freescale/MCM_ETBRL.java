/*
 * Defines one field, RELOAD, covering positions 0 to 10 of the register at offset 0x18, which is
 * 11 positions counting both ends.
 */
package com.fenvavio.etmetb.registers.freescale;

import com.fenvavio.etmetb.registers.IRegister;

// Offset 0x18
public enum MCM_ETBRL implements IRegister {
    RELOAD(0, 10);

    public static final int offset = 0x18;

    private final int start;
    private final int end;

    MCM_ETBRL(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Sets end equal to start for a field one position wide; RELOAD uses the two-argument form.
     */
    MCM_ETBRL(int start) {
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

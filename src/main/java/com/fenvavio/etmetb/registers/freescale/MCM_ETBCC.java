/*
 * Names the fields of the register at offset 0x14. Each field is returned through the IRegister
 * getters as a start..end range that includes both ends.
 */
package com.fenvavio.etmetb.registers.freescale;

import com.fenvavio.etmetb.registers.IRegister;

// Offset 0x14
public enum MCM_ETBCC implements IRegister {
    CNTEN(0),  // CNTEN - Counter Enable
    /**
     * The only field here wider than one position: positions 1 and 2.
     */
    RSPT(1, 2),
    RLRQ(3),   // RLRQ - ETB Reload Request
    ETDIS(4),
    ITDIS(5);

    public static final int offset = 0x14;

    private final int start;
    private final int end;

    MCM_ETBCC(int start, int end) {
        this.start = start;
        this.end = end;
    }

    MCM_ETBCC(int start) {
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

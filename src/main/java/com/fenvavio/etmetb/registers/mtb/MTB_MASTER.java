package com.fenvavio.etmetb.registers.mtb;

import com.fenvavio.etmetb.registers.IRegister;

public enum MTB_MASTER implements IRegister {
    /**
     * EN is the top bit of the 32-bit word.
     */
    EN(31),          // Main Trace Enable
    HALTREQ(9),      // Halt Request
    RAMPRIV(8),      // RAM Privileged
    SFRWPRIV(7),     // Special Function Register Write Privileged
    TSTOPEN(6),      // Trigger Stop Enabled
    TSTARTEN(5),     // Trigger Start Enabled
    /**
     * MASK covers bits 0 to 4 inclusive, so it is five bits wide. Bits 10 to 30 belong to no
     * constant.
     */
    MASK(0, 4);

    private final int start;
    private final int end;
    public static final int offset = 0x04;

    MTB_MASTER(int start, int end) {
        this.start = start;
        this.end = end;
    }

    MTB_MASTER(int start) {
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

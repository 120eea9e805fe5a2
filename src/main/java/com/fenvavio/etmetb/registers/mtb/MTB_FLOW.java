/*
 * Lists three fields of the register at offset 0x08. WATERMARK covers positions 3 to 31, which is
 * 29 wide. AUTOHALT and AUTOSTOP are single positions 1 and 0. Position 2 belongs to no field.
 */
package com.fenvavio.etmetb.registers.mtb;

import com.fenvavio.etmetb.registers.IRegister;

public enum MTB_FLOW implements IRegister {
    WATERMARK(3, 31),
    AUTOHALT(1, 1),
    AUTOSTOP(0, 0);

    private final int start;
    private final int end;
    public static final int offset = 0x08;

    MTB_FLOW(int start, int end) {
        this.start = start;
        this.end = end;
    }

    MTB_FLOW(int start) {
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

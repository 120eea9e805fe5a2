/*
 * Splits the register at offset 0x00 into POINTER, positions 3 to 31 (29 wide), and WRAP at
 * position 2. Positions 0 and 1 belong to no field. Bounds and offset come back through the
 * IRegister getters.
 */
package com.fenvavio.etmetb.registers.mtb;

import com.fenvavio.etmetb.registers.IRegister;

public enum MTB_POSITION implements IRegister {
    POINTER(3, 31),
    WRAP(2, 2);

    private final int start;
    private final int end;
    public static final int offset = 0x00;

    MTB_POSITION(int start, int end) {
        this.start = start;
        this.end = end;
    }

    MTB_POSITION(int start) {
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

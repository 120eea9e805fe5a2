/*
 * Single-field layout for the first counter's reload-value register. Its byte offset is computed
 * once, when the enum class is initialized.
 */
package com.fenvavio.etmetb.registers;

import com.fenvavio.etmetb.constants.CounterRegisters;

public enum ETMCNTRLDVR1 implements IRegister
{
    /**
     * Bits 0–15, so get masks with 0xFFFF. The upper 16 bits have no constant and are left out of
     * getDetails.
     */
    INITIAL_COUNT(0, 15);

    // Register number of the counter reload value, converted to a byte offset
    public static final int offset = (CounterRegisters.COUNTER1.getReloadValue())*4;
    private final int start;
    private final int end;

    ETMCNTRLDVR1(int start, int end) {
        this.start = start;
        this.end   = end;
    }

    ETMCNTRLDVR1(int bit) {
        this.start = bit;
        this.end   = bit;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getOffset() {
        return offset;
    }
}

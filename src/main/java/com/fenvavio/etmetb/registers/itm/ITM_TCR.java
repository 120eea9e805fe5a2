package com.fenvavio.etmetb.registers.itm;

import com.fenvavio.etmetb.registers.IRegister;

public enum ITM_TCR implements IRegister {
    BUSY(23),              // ITM Busy.
    /**
     * Fields run from the highest bit down. Ranges are inclusive, so TRACE_BUS_ID (16..22) is
     * seven bits wide.
     */
    TRACE_BUS_ID(16, 22),  // Trace Bus Identifier.
    GTSFREQ(10, 11),       // Global timestamp frequency.
    TS_PRESCALE(8, 9),     // Local timestamp prescaler.
    SWOENA(4),             // SWV behavior is enabled.
    TXENA(3),              // Hardware event packet emission is enabled.
    SYNCENA(2),            // Synchronisation packet transmission.
    TSENA(1),              // Timestamp generation.
    ITMENA(0);             // ITM is enabled.

    public static final int offset = 0xE80;

    private final int start;
    private final int end;

    ITM_TCR(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * One-bit field: end is set equal to start.
     */
    ITM_TCR(int start) {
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

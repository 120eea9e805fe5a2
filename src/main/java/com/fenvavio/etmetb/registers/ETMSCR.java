/*
 * Bit fields of the ETM register at byte offset 0x14. Each is an inclusive range that Register.get
 * shifts down and masks.
 */
package com.fenvavio.etmetb.registers;

public enum ETMSCR implements IRegister
{
    MaxPort(0, 2),
    HalfRate(3),
    FullClock(4),
    NormalTraceFormat(5),
    MultiplexedTraceFormat(6),
    DemultiplexedTraceFormat(7),
    FIFOFULL(8),
    MaxPortExtra(9),
    PortSizeSupported(10),
    PortModeSupported(11),
    NumSupportedProcessors(12, 14),
    /**
     * Bit 17. Bits 15–16 and 18–31 have no constant, so getDetails never lists them.
     */
    NoFetch(17);

    public static final int offset = 0x14;
    private final int start;
    private final int end;

    ETMSCR(int start, int end) {
        this.start = start;
        this.end   = end;
    }

    ETMSCR(int bit) {
        this.start = bit;
        this.end   = bit;
    }

    public int getOffset() {
        return offset;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}

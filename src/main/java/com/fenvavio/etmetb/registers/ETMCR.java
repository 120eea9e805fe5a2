/*
 * Bit fields of the ETM control register at byte offset 0x0. Each field is an inclusive start/end
 * range used by Register to extract or replace that field. Bits 29 and 31 have no constant here,
 * so getDetails never shows them.
 */
package com.fenvavio.etmetb.registers;

/**
 *	ETM control register (32 bit)
 */
public enum ETMCR implements IRegister
{
    VMIDTraceEnable(30),
    TimestampEnable(28),
    ProcessorSelect(25, 27),
    InstrumentationResAC(24),
    DisableSWWrites(23),
    DisableRegWritesFromDebugger(22),
    PortSize3(21),
    DataOnly(20),
    FilterCPRT(19),
    SuppressData(18),
    PortMode01(16,17),
    ContextIDsize(14,15),
    HalfRateClocking(13),
    PortMode2(13),
    CycleAccurateTracing(12),
    ETMPortSelection(11),
    ETMProgramming(10),
    DebugRequestControl(9),
    BranchOutput(8),
    StallProcessor(7),
    /**
     * For bits 4–6, get shifts right by 4 and masks with 0x7, so a register value of 0x00000050
     * gives 5.
     */
    PortSize2_0(4, 6),
    DataAccess(2, 3),
    MonitorCPRT(1),
    ETMPowerDown(0);

    public static final int offset = 0x0;
    private final int start;
    private final int end;

    ETMCR(int start, int end) {
        this.start = start;
        this.end   = end;
    }

    ETMCR(int bit) {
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

/*
 * Bit fields of the 32-bit ETM register at byte offset 0x4, given as inclusive bit ranges.
 * Together they cover every bit from 0 to 31, so Register.getDetails lists the whole word.
 */
package com.fenvavio.etmetb.registers;

public enum ETMCCR implements IRegister
{
    isETMIDRpresent(31),
    ProtocolVersion(28, 30),
    CoProOrMemMap(27),
    TraceStartStopPresent(26),
    NumContextComp(24, 25),
    HasFIFOFULL(23),
    NumExternalOutputs(20, 22),
    NumExternalInputs(17, 19),
    SequencerPresent(16),
    NumCounters(13, 15),
    NumMMdecoderInputs(8, 12),
    NumDataComparators(4, 7),
    /**
     * For bits 0–3, get shifts by 0 and masks with 0xF, so a register value of 0x12345678 gives 8.
     */
    NumPairAddComparators(0, 3);

    public static final int offset = 0x4;
    private final int start;
    private final int end;

    ETMCCR(int start, int end) {
        this.start = start;
        this.end   = end;
    }

    ETMCCR(int bit) {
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

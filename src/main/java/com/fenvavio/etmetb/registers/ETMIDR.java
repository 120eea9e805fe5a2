/*
 * Bit fields of the ETM register at byte offset 0x1E4, each an inclusive bit range read by
 * Register.get.
 */
package com.fenvavio.etmetb.registers;

public enum ETMIDR implements IRegister
{
    /**
     * For bits 24–31, the length is 8 and the mask 0xFF, so a register value of 0x12345678 gives
     * 0x12.
     */
    Implementor(24, 31),
    BranchPacket(20),
    Security(19),
    Thumb32(18),
    PCfirst(16),
    ProcFamily(12, 15),
    MajorETMArch(8, 11),
    MinorETMArch(4, 7),
    ImplementationRev(0, 3);

    public static final int offset = 0x1E4;
    private final int start;
    private final int end;

    ETMIDR(int start, int end) {
        this.start = start;
        this.end   = end;
    }

    ETMIDR(int bit) {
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

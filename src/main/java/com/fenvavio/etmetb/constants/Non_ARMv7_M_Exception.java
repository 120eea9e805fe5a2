/*
 * Classifies a byte by trying each constant's format and mask in declaration order and returning
 * the first match. Every constant uses mask 0xFF, so each one matches exactly one low-byte value
 * from 0x00 to 0x0F.
 */
package com.fenvavio.etmetb.constants;

public enum Non_ARMv7_M_Exception
{
    NoException(0x000, 0xFF), HaltingDebug(0x001, 0xFF), SMC(0x002, 0xFF), EntryHypMode(0x003, 0xFF), AsyncDataAbort(0x004, 0xFF), Jazelle_or_ThumbEE(
                    0x005, 0xFF), Reserved_1(0x006, 0xFF), Reserved_2(0x007, 0xFF), ProcessorReset(0x008, 0xFF), UnidentifiedInstruction(
                    0x009, 0xFF), SVC(0x00A, 0xFF), PrefectAbort_or_SoftwareBreakpoint(0x00B, 0xFF), SyncDAtaAbort_or_SoftwareWatchPoint(0x00C,
                    0xFF), GenericException(0x00D, 0xFF), IRQ(0x00E, 0xFF), FIQ(0x00F, 0xFF);

    private int format;
    private int mask;

    private Non_ARMv7_M_Exception(int format, int mask)
    {
        this.format = format;
        this.mask = mask;
    }

    public boolean matches(byte b)
    {
        // The byte is sign-extended to int, but the 0xFF mask removes the extension, so (byte)
        // 0x8E compares as 0x8E rather than as a negative number.
        if ((b & mask) == (format & mask)) {
            return true;
        }
        return false;
    }

    /**
     * Built once because values() returns a new array on each call; cachedValues hands out this
     * same instance.
     */
    private static final Non_ARMv7_M_Exception[] valuesCaches = values();

    public static final Non_ARMv7_M_Exception[] cachedValues()
    {
        return valuesCaches;
    }

    /**
     * Returns null when the low byte is above 0x0F, for example 0x10; (byte) 0x0E gives IRQ.
     */
    public static Non_ARMv7_M_Exception matchingFormat(byte format)
    {
        for (Non_ARMv7_M_Exception f : cachedValues()) {
            if (f.matches(format)) {
                return f;
            }
        }
        return null;
    }
}

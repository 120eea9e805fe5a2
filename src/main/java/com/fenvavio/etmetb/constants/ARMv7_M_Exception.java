/*
 * Classifies an exception number by trying each constant's format and mask in declaration order
 * and returning the first match. Twenty-four constants use mask 0x1FF, so each matches one exact
 * 9-bit value. The last, IRQ_8_to_495, matches any value whose bits above bit 8 are clear, so it
 * receives only what the earlier constants miss.
 */
package com.fenvavio.etmetb.constants;

public enum ARMv7_M_Exception
{
    /**
     * Order matters: 0x013 matches HardFault first, 0x020 matches only IRQ_8_to_495, and 0x200
     * matches nothing, so matchingFormat returns null.
     */
    NoException(0x000, 0x1FF), IRQ_1(0x001, 0x1FF), IRQ_2(0x002, 0x1FF), IRQ_3(0x003, 0x1FF), IRQ_4(0x004, 0x1FF), IRQ_5(0x005, 0x1FF), IRQ_6(
                    0x006, 0x1FF), IRQ_7(0x007, 0x1FF), IRQ_0(0x008, 0x1FF), UsageFault(0x009, 0x1FF), NMI(0x00A, 0x1FF), SVC(0x00B, 0x1FF), DebugMonitor(
                    0x00C, 0x1FF), MemManage(0x00D, 0x1FF), PendSV(0x00E, 0x1FF), SysTick(0x00F, 0x1FF), Reserved_1(0x010, 0x1FF), ProcessorReset(
                    0x011, 0x1FF), Reserved_2(0x012, 0x1FF), HardFault(0x013, 0x1FF), Reserved_3(0x014, 0x1FF), BusFault(0x015, 0x1FF), Reserved_4(
                    0x016, 0x1FF), Reserved_5(0x017, 0x1FF), IRQ_8_to_495(0x000, 0xFFFFFE00);

    private int format;
    private int mask;

    private ARMv7_M_Exception(int format, int mask)
    {
        this.format = format;
        this.mask = mask;
    }

    public boolean matches(int value)
    {
        if ((value & mask) == (format & mask)) {
            return true;
        }
        return false;
    }

    /**
     * values() returns a new array on each call; this one is made once, and the same instance is
     * returned by cachedValues and scanned by matchingFormat.
     */
    private static final ARMv7_M_Exception[] valuesCaches = values();

    public static final ARMv7_M_Exception[] cachedValues()
    {
        return valuesCaches;
    }

    public static ARMv7_M_Exception matchingFormat(int format)
    {
        for (ARMv7_M_Exception f : cachedValues()) {
            if (f.matches(format)) {
                return f;
            }
        }
        return null;
    }
}

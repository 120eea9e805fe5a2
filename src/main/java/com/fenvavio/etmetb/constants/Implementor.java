/*
 * Pairs each implementor with a display name and a one-character code; UNKNOWN and NOTSUPPORTED
 * both use (char) 0, so the code alone cannot tell them apart.
 */
package com.fenvavio.etmetb.constants;

public enum Implementor
{
    ARM("ARM Limited", 'A'),
    DEC("Digital Equipment Corporation", 'D'),
    MOTOROLA("Motorola, Freescale Semiconductor Inc.", 'M'),
    QUALCOMM("QUALCOMM Inc.", 'Q'),
    MARVELL("Marvell Semiconductor Inc.", 'V'),
    INTEL("Intel Corporation", 'i'),
    UNKNOWN("Unknown", (char) 0),
    NOTSUPPORTED("Not supported", (char) 0);

    private final String desc;
    private final char code;

    private Implementor(String d, char c)
    {
        desc = d;
        code = c;
    }

    public char code()
    {
        return code;
    }

    public String description()
    {
        return desc;
    }
}

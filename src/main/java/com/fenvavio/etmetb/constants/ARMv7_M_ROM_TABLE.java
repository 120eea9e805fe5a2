/*
 * Gives the byte offsets of six ROM table entries, spaced 4 bytes apart from 0x00 to 0x14.
 */
package com.fenvavio.etmetb.constants;

public enum ARMv7_M_ROM_TABLE
{
    ROMSCS(0x00),
    ROMDWT(0x4),
    ROMFPB(0x8),
    ROMITM(0xC),
    ROMTPIU(0x10),
    ROMETM(0x14);

    private int offset;

    ARMv7_M_ROM_TABLE(int offset)
    {
        this.offset = offset;
    }

    public int getOffset()
    {
        return offset;
    }
}

/*
 * Holds one preamble value per component ID register, listed from ID3 down to ID0; COMP_ID1 is
 * 0x0, whereas the shown cid1 values are 0x10 and 0x90.
 */
package com.fenvavio.etmetb.constants;

public enum CoreSightComponent
{
    COMP_ID3(0xB1),
    COMP_ID2(0x5),
    COMP_ID1(0x0),
    COMP_ID0(0xD);

    private int fPreamble;

    CoreSightComponent(int preamble)
    {
        fPreamble = preamble;
    }

    public int getPreamble()
    {
        return fPreamble;
    }
}

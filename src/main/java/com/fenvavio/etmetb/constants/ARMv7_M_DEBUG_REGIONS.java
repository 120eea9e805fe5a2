/*
 * Maps each debug block to its fixed start address; every address lies on a 4 KB boundary except
 * SCS at 0xE000ED00.
 */
package com.fenvavio.etmetb.constants;

public enum ARMv7_M_DEBUG_REGIONS
{
    ITM(0xE0000000),
    DWT(0xE0001000),
    FPB(0xE0002000),
    SCS(0xE000ED00),
    TPIU(0xE0040000),
    ETM(0xE0041000),
    ROM_TABLE(0xE00FF000);

    private int startAddress;

    ARMv7_M_DEBUG_REGIONS(int address)
    {
        this.startAddress = address;
    }

    public int startAddress()
    {
        return startAddress;
    }

}

/*
 * Holds fixed expected identification values for one component and passes them to the value-taking
 * ManagementRegisters constructor. The device ID is declared last but is passed first, matching
 * that constructor's parameter order.
 */
package com.fenvavio.etmetb.configure.coresight.ManagementRegisters;

public class FreescaleMtbDwtMR extends ManagementRegisters
{
    private static final int fcid0 = 0xD;
    private static final int fcid1 = 0x90;
    private static final int fcid2 = 0x5;
    private static final int fcid3 = 0xB1;
    private static final int fpid0 = 0x0;
    // JEP106 code bits 3:0 (0xE) over part number bits 11:8 (0), as CoreSightID.MTB_DWT gives them.
    private static final int fpid1 = 0xE0;
    private static final int fpid2 = 0x8;
    private static final int fpid3 = 0x0;
    private static final int fpid4 = 0x0;
    private static final int fDevId = 0x4;

    public FreescaleMtbDwtMR()
    {
        super(fDevId, fcid0, fcid1, fcid2, fcid3, fpid0, fpid1, fpid2, fpid3, fpid4);
    }
}

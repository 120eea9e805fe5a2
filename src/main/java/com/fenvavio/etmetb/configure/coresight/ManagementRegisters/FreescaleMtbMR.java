/*
 * Fixed expected identification values, passed to the ManagementRegisters value constructor with
 * the device ID first; fDevID 0x31 and pid0 0x32 agree with CoreSightID.MTB's device type and the
 * low byte of its part number 0x932.
 */
package com.fenvavio.etmetb.configure.coresight.ManagementRegisters;

public class FreescaleMtbMR extends ManagementRegisters
{
    private static final int cid0 = 0xD;
    private static final int cid1 = 0x90;
    private static final int cid2 = 0x5;
    private static final int cid3 = 0xB1;

    private static final int pid0 = 0x32;
    private static final int pid1 = 0xB9;
    private static final int pid2 = 0xB;
    private static final int pid3 = 0x0;
    private static final int pid4 = 0x4;
    private static final int fDevID = 0x31;

    public FreescaleMtbMR()
    {
        super(fDevID, cid0, cid1, cid2, cid3, pid0, pid1, pid2, pid3, pid4);
    }
}

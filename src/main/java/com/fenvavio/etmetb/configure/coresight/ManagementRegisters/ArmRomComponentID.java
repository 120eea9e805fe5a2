/*
 * Holds one fixed set of component ID values; the constructor passes the four constants to the
 * value-taking ComponentIDRegisters constructor, so no memory is read.
 */
package com.fenvavio.etmetb.configure.coresight.ManagementRegisters;

public class ArmRomComponentID extends ComponentIDRegisters
{
    private static final int fcid0 = 0xD;
    private static final int fcid1 = 0x10;
    private static final int fcid2 = 0x5;
    private static final int fcid3 = 0xB1;

    public ArmRomComponentID()
    {
        super(fcid0, fcid1, fcid2, fcid3);
    }
}

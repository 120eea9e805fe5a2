/*
 * Gathers a device's identification registers (component IDs, five peripheral IDs and the device
 * ID) and decodes combined fields from them. One constructor reads everything from a base address.
 * The other takes literal values, so callers can build an expected set and compare it with a read
 * set through equals. The getters assemble the part number and designer code from bit fields split
 * across registers.
 */
package com.fenvavio.etmetb.configure.coresight.ManagementRegisters;

import com.fenvavio.etmetb.capture.IRam;
import com.fenvavio.etmetb.registers.Register;
import com.fenvavio.etmetb.registers.coresight.DEVID;
import com.fenvavio.etmetb.registers.coresight.PERIPHERAL_ID0;
import com.fenvavio.etmetb.registers.coresight.PERIPHERAL_ID1;
import com.fenvavio.etmetb.registers.coresight.PERIPHERAL_ID2;
import com.fenvavio.etmetb.registers.coresight.PERIPHERAL_ID3;
import com.fenvavio.etmetb.registers.coresight.PERIPHERAL_ID4;

public class ManagementRegisters
{

    public final Register<DEVID> devid;
    public final ComponentIDRegisters cid;
    public final Register<PERIPHERAL_ID0> pid0;
    public final Register<PERIPHERAL_ID1> pid1;
    public final Register<PERIPHERAL_ID2> pid2;
    public final Register<PERIPHERAL_ID3> pid3;
    public final Register<PERIPHERAL_ID4> pid4;

    /**
     * Every register uses the same base address; a read failure propagates, so no partly built
     * object is returned.
     */
    public ManagementRegisters(IRam ram, int address) throws Exception
    {
        cid = new ComponentIDRegisters(ram, address);
        pid0 = new Register<PERIPHERAL_ID0>(ram, address, PERIPHERAL_ID0.class);
        pid1 = new Register<PERIPHERAL_ID1>(ram, address, PERIPHERAL_ID1.class);
        pid2 = new Register<PERIPHERAL_ID2>(ram, address, PERIPHERAL_ID2.class);
        pid3 = new Register<PERIPHERAL_ID3>(ram, address, PERIPHERAL_ID3.class);
        pid4 = new Register<PERIPHERAL_ID4>(ram, address, PERIPHERAL_ID4.class);
        devid = new Register<DEVID>(ram, address, DEVID.class);
    }

    /**
     * The device ID comes first, before the component and peripheral IDs, and the shown callers
     * pass their values in this order.
     */
    public ManagementRegisters(int devIdValue, int cid0Value, int cid1Value, int cid2Value, int cid3Value, int pid0Value, int pid1Value,
                    int pid2Value, int pid3Value, int pid4Value)
    {
        cid = new ComponentIDRegisters(cid0Value, cid1Value, cid2Value, cid3Value);
        pid0 = new Register<PERIPHERAL_ID0>(pid0Value, PERIPHERAL_ID0.class);
        pid1 = new Register<PERIPHERAL_ID1>(pid1Value, PERIPHERAL_ID1.class);
        pid2 = new Register<PERIPHERAL_ID2>(pid2Value, PERIPHERAL_ID2.class);
        pid3 = new Register<PERIPHERAL_ID3>(pid3Value, PERIPHERAL_ID3.class);
        pid4 = new Register<PERIPHERAL_ID4>(pid4Value, PERIPHERAL_ID4.class);
        devid = new Register<DEVID>(devIdValue, DEVID.class);
    }

    @Override
    public boolean equals(Object compare)
    {
        // All seven parts must match; null or any argument that is not a ManagementRegisters gives
        // false.
        if (compare instanceof ManagementRegisters) {
            if (cid.equals(((ManagementRegisters) compare).cid)
                            && pid0.equals(((ManagementRegisters) compare).pid0)
                            && pid1.equals(((ManagementRegisters) compare).pid1)
                            && pid2.equals(((ManagementRegisters) compare).pid2)
                            && pid3.equals(((ManagementRegisters) compare).pid3)
                            && pid4.equals(((ManagementRegisters) compare).pid4)
                            && devid.equals(((ManagementRegisters) compare).devid))
            {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        // Seeds with the cid hash rather than 1, then folds in the peripheral IDs and the device
        // ID in the order equals checks them, so objects that are equal hash alike.
        int ret = 31*cid.hashCode() + pid0.hashCode();
        ret = 31*ret + pid1.hashCode();
        ret = 31*ret + pid2.hashCode();
        ret = 31*ret + pid3.hashCode();
        ret = 31*ret + pid4.hashCode();
        ret = 31*ret + devid.hashCode();
        return ret;
    }

    public int getComponentClass()
    {
        return cid.getComponentClass();
    }

    public int getPartNumber()
    {
        // The shift binds tighter than the OR, so the result is PART_NUMBER_07 | (PART_NUMBER_8_11
        // << 8); fields 0x32 and 0x9 give 0x932.
        return pid0.get(PERIPHERAL_ID0.PART_NUMBER_07) | pid1.get(PERIPHERAL_ID1.PART_NUMBER_8_11) << 8;
    }

    public int getJepID()
    {
        // Same pattern with a 4-bit shift; fields 0xB and 0x3 give 0x3B.
        return pid1.get(PERIPHERAL_ID1.JEP106_ID_CODE_0_3) | pid2.get(PERIPHERAL_ID2.JEP106_ID_4_6) << 4;
    }

    public int getDeviceType()
    {
        // Returns the whole DEVID register through its ALL field.
        return devid.get(DEVID.ALL);
    }

    public int getJepContinuation()
    {
        return pid4.get(PERIPHERAL_ID4.JEP106_CONT);
    }
}

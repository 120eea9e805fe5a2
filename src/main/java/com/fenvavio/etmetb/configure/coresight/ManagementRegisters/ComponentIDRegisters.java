/*
 * Groups the four component ID registers of a device so they can be compared as one unit. An
 * instance comes either from memory, with all four built from one base address, or from literal
 * values that act as expectations. equals and hashCode let a set read from memory be checked
 * against an expected set, and getComponentClass pulls one field out of cid1.
 */
package com.fenvavio.etmetb.configure.coresight.ManagementRegisters;

import com.fenvavio.etmetb.capture.IRam;
import com.fenvavio.etmetb.registers.Register;
import com.fenvavio.etmetb.registers.coresight.COMPONENT_ID0;
import com.fenvavio.etmetb.registers.coresight.COMPONENT_ID1;
import com.fenvavio.etmetb.registers.coresight.COMPONENT_ID2;
import com.fenvavio.etmetb.registers.coresight.COMPONENT_ID3;

public class ComponentIDRegisters
{
    public final Register<COMPONENT_ID0> cid0;
    public final Register<COMPONENT_ID1> cid1;
    public final Register<COMPONENT_ID2> cid2;
    public final Register<COMPONENT_ID3> cid3;

    /**
     * All four registers get the same base address; only the register class passed to Register
     * differs. Any exception from building a register propagates to the caller.
     */
    public ComponentIDRegisters(IRam ram, int address) throws Exception
    {
        cid0 = new Register<COMPONENT_ID0>(ram, address, COMPONENT_ID0.class);
        cid1 = new Register<COMPONENT_ID1>(ram, address, COMPONENT_ID1.class);
        cid2 = new Register<COMPONENT_ID2>(ram, address, COMPONENT_ID2.class);
        cid3 = new Register<COMPONENT_ID3>(ram, address, COMPONENT_ID3.class);
    }

    /**
     * Builds the registers from given values with no memory access, as the fixed-ID subclasses do.
     */
    public ComponentIDRegisters(int cid0Value, int cid1Value, int cid2Value, int cid3Value)
    {
        cid0 = new Register<COMPONENT_ID0>(cid0Value, COMPONENT_ID0.class);
        cid1 = new Register<COMPONENT_ID1>(cid1Value, COMPONENT_ID1.class);
        cid2 = new Register<COMPONENT_ID2>(cid2Value, COMPONENT_ID2.class);
        cid3 = new Register<COMPONENT_ID3>(cid3Value, COMPONENT_ID3.class);
    }

    /**
     * True only when all four registers are equal by Register.equals; null and other types fail
     * the instanceof test and give false. A subclass instance equals a plain instance holding the
     * same values.
     */
    @Override
    public boolean equals(Object compare)
    {
        if (compare instanceof ComponentIDRegisters) {
            if (cid0.equals(((ComponentIDRegisters) compare).cid0)
                            && cid1.equals(((ComponentIDRegisters) compare).cid1)
                            && cid2.equals(((ComponentIDRegisters) compare).cid2)
                            && cid3.equals(((ComponentIDRegisters) compare).cid3))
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
        // Folds the register hashes in the order equals checks them, so it agrees with equals as
        // long as Register's pair does: hashes a, b, c, d give (((31 + a)*31 + b)*31 + c)*31 + d.
        int hash = 1;
        hash = 31*hash + cid0.hashCode();
        hash = 31*hash + cid1.hashCode();
        hash = 31*hash + cid2.hashCode();
        hash = 31*hash + cid3.hashCode();
        return hash;
    }

    public int getComponentClass()
    {
        return cid1.get(COMPONENT_ID1.COMPONENT_CLASS);
    }

    @Override
    public String toString()
    {
        // %8x pads with spaces, not zeros, so a value of 0xD prints as 0x, seven spaces and d.
        return String.format("cid: 0x%8x, 0x%8x, 0x%8x, 0x%8x", cid0.getValue(), cid1.getValue(), cid2.getValue(), cid3.getValue());
    }

}

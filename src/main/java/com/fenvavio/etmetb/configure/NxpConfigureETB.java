/*
 * Both ConfigureETB hooks write the same register, 1 for direct RAM access and 0 for ETM-to-ETB,
 * so each call undoes the other.
 */
package com.fenvavio.etmetb.configure;

import com.fenvavio.etmetb.capture.IRam;

public class NxpConfigureETB extends ConfigureETB {

    private final static int CREG_ETBCFG = 0x40043128;

    @Override
    public void enableDirectRamAccessToEtb(IRam memory) throws Exception {
        memory.write32(CREG_ETBCFG, 0x1);
    }

    @Override
    public void enableEtmToEtbAccess(IRam memory) throws Exception {
        memory.write32(CREG_ETBCFG, 0x0);
    }
}

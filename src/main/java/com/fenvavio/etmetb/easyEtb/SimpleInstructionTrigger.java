/*
 * Decides whether a simple instruction-address trigger can be set up from the reported ETM and DWT
 * features: it needs at least one embedded ICE watchpoint input and a DWT comparator offering
 * CMPMATCH_INS_ADD.
 */
package com.fenvavio.etmetb.easyEtb;

import com.fenvavio.etmetb.configure.ConfigureETM;
import com.fenvavio.etmetb.configure.Features;
import com.fenvavio.etmetb.constants.dwt.DwtAddressCompFunctions;
import com.fenvavio.etmetb.constants.etm.ETM_COUNTS;

public class SimpleInstructionTrigger extends AbstractEasyConfig {

    public SimpleInstructionTrigger() {
    }
    
    /**
     * Static, so it hides rather than overrides the base check, and callers get this version only
     * by naming this class.
     */
    public static boolean isSupported(Features features) {
        //Requires 1 ETMEIWPI
        if (features.etmCount(ETM_COUNTS.EMBEDDED_ICE_WATCHPOINT_INPUTS).intValue() < 1) {
            return false;
        }
        
        if (getComparator(features) == -1) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns the index of the first comparator listing CMPMATCH_INS_ADD, or -1 when CMPMATCH is
     * unsupported or no comparator has it; zero comparators also give -1.
     */
    private static int getComparator(Features features) {
       if (!features.getDwtFeatures().isCmpmatchSupported()) {
           return -1;
       }
        int numComps = features.getDwtFeatures().getNumComparators();
        for (int i = 0; i < numComps; i++) {
            DwtAddressCompFunctions[] functions = features.getDwtFeatures().getFunctions(i);
            //CMPMATCH_INS_ADD needs to be present.
            for (DwtAddressCompFunctions function : functions) {
                if (function == DwtAddressCompFunctions.CMPMATCH_INS_ADD) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public void configureETM(ConfigureETM configureETM) {
    }

    @Override
    public String getName() {
        return null;
    }

}

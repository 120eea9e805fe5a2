package com.fenvavio.etmetb.easyEtb;

import com.fenvavio.etmetb.configure.ConfigureETM;
import com.fenvavio.etmetb.configure.Features;

/**
 * Base for preset trace configurations. The defaults report unsupported, give no name and leave
 * the configuration untouched.
 */
public abstract class AbstractEasyConfig {

    public AbstractEasyConfig() {
    }

    /**
     * This is static, so subclasses hide it rather than override it, and callers must name the
     * concrete class.
     */
    public static boolean isSupported(Features features) {
        return false;
    }

    public String getName() {
        return null;
    }

    /**
     * This method will check the requirements of the implementation of this class 
     * and alter the {@link ConfigureETM} object appropriately before returning.
     * 
     * @param configureETM 
     */
    public void configureETM(ConfigureETM configureETM) {
        
    }
}

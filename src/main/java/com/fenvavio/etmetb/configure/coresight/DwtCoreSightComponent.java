/*
 * Adds nothing to the base; it only passes the address and memory up.
 */
package com.fenvavio.etmetb.configure.coresight;

import com.fenvavio.etmetb.capture.IRam;

public class DwtCoreSightComponent extends CoreSightComponent {

    public DwtCoreSightComponent(int baseAddress, IRam memory) {
        super(baseAddress, memory);
    }
}

/*
 * Base for CoreSight components, storing a fixed base address and the memory accessor that
 * subclasses use.
 */
package com.fenvavio.etmetb.configure.coresight;

import com.fenvavio.etmetb.capture.IRam;

public abstract class CoreSightComponent {

	private int fBaseAddress;
	protected IRam fMemory;

	public CoreSightComponent( int baseAddress, IRam memory ) {
		fBaseAddress = baseAddress;
		fMemory = memory;
	}

	public int getBaseAddress() {
		return fBaseAddress;
	}
	

}

/*
 * Drives a trace funnel. Construction checks the device's identification registers against fixed
 * values and throws if they differ, then wraps the control register. enableFunnelPort sets
 * input-port bits on the held control value, and program passes that value to setValue together
 * with the memory and base address.
 */
package com.fenvavio.etmetb.configure.coresight;

import com.fenvavio.etmetb.capture.IRam;
import com.fenvavio.etmetb.configure.coresight.ManagementRegisters.ManagementRegisters;
import com.fenvavio.etmetb.registers.Register;
import com.fenvavio.etmetb.registers.tracefunnel.CSTF;

public class TraceFunnelCoreSightComponenet extends CoreSightComponent {
	private static final int mDEVICE_ID = 0x28;
	private static final int mC_ID_0 = 0xD;
	private static final int mC_ID_1 = 0x90;
	private static final int mC_ID_2 = 0x5;
	private static final int mC_ID_3 = 0xB1;
	private static final int mP_ID_0 = 0x8;
	private static final int mP_ID_1 = 0xB9;
	private static final int mP_ID_2 = 0x1B;
	private static final int mP_ID_3 = 0x00;
	private static final int mP_ID_4 = 0x04;
	
	protected Register<CSTF> mControlRegister;

	public TraceFunnelCoreSightComponenet(int aBaseAddress, IRam aRam) throws Exception {
		super(aBaseAddress, aRam);
		
		// The check runs first, so a mismatch throws before mControlRegister is created.
		checkManagementRegisters();
		initRegisters();
	}

	private void checkManagementRegisters() throws IllegalStateException {
     	ManagementRegisters expectedValues = new ManagementRegisters(mDEVICE_ID, mC_ID_0, mC_ID_1, mC_ID_2, mC_ID_3, mP_ID_0, mP_ID_1, mP_ID_2, mP_ID_3, mP_ID_4);
        ManagementRegisters values = null;
		// If the read fails, the stack trace is printed and values stays null; equals returns
		// false for null, so the failure surfaces as the IllegalStateException below.
		try {
			values = new ManagementRegisters(fMemory, getBaseAddress());
		} catch (Exception e) {
			e.printStackTrace();
		}
        if (!expectedValues.equals(values)) {
            throw new IllegalStateException("Unable to locate MTB_DWT at " + Integer.toHexString(getBaseAddress()));
        }
		
	}

	protected void initRegisters() throws Exception {
		mControlRegister = new Register<CSTF>(fMemory, getBaseAddress(), CSTF.class);
	}

	// sets the enable bit of the given funnel input port
	public void enableFunnelPort(int port){
		// Ports 0 to 7 map to bits 0 to 7; with a held value of 0x1, port 2 gives 0x5. Any other
		// port throws and leaves the value unchanged.
		if (port >= 0 && port <= 7){
			int setting = mControlRegister.getValue();
			setting |= 1 << port;
			mControlRegister.setValue(setting);
		}
		else  {
			throw new IllegalArgumentException("Trace Funnel port must be in the range 0 - 7. Got: " + port);
		}
	}
	public void program() throws Exception {
		// Only this method passes fMemory and the base address to setValue; enableFunnelPort does
		// not.
		mControlRegister.setValue(fMemory, getBaseAddress());
	}
}

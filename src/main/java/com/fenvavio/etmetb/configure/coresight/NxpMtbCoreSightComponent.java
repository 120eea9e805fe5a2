/*
 * Adapts the MTB component to a part whose SRAM addresses alias. It stores an address width one
 * larger than it is given and maps trace addresses into SRAM by masking. It also writes a control
 * word before the normal programming sequence runs.
 */
package com.fenvavio.etmetb.configure.coresight;

import com.fenvavio.etmetb.capture.IRam;

/**
 * The primary reason to have this class is to handle the SRAM address aliasing.
 */
public class NxpMtbCoreSightComponent extends MtbCoreSightComponent {

	public NxpMtbCoreSightComponent(int aBaseAddress, IRam aRam)
			throws Exception {
		super(aBaseAddress, aRam);

	}

	@Override
	public int calculateSRamAddress(int aAddress) {
		// for Nxp
		int offset = (aAddress & ((1 << (AWIDTH - 1)) - 1));
		return getSRamBaseAddress() + offset;
	}

	@Override
	public void setAWidth(int aAWIDTH) {
		AWIDTH = aAWIDTH + 1;
		// Computed after AWIDTH is updated; CHUNK_SIZE ends up one sixteenth of
		// getMaxNumberOfBytes() under integer division.
		quarterSpace = getMaxNumberOfBytes() / 4;
		CHUNK_SIZE = quarterSpace / 4;
	}

	@Override
	public void program() throws Exception {
		// Runs before the superclass sequence, so the control word is written first.
		disableSRAMClock();
		super.program();
	}

	protected void disableSRAMClock() throws Exception {
		int addr = 0x40048224;
		int val = fMemory.read32(addr);
		// Read-modify-write: keeps the low halfword that was read, replaces the high halfword with
		// 0xC0DE and sets bit 0.
		val = (val & 0xFFFF) | 0xC0DE0000 | (1<<0);
		fMemory.write32(addr, val);
	}
}

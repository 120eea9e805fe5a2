/*
 * Holds one platform base address per member; a register's address is its base plus its offset,
 * for example 0xE0080000 + 0x14 = 0xE0080014.
 */
package com.fenvavio.etmetb.constants.freescale;

/**
 * Base addresses of the Freescale (Kinetis) platform blocks the trace set-up touches.
 */
public enum MemoryMap {
	/**
	 * Miscellaneous Control Module of the Kinetis K (Cortex-M4) parts, on the private peripheral
	 * bus. Its ETB counter control register MCM_ETBCC sits at offset 0x14.
	 */
	MCM(0xE0080000);

	private final int address;

	MemoryMap(int address) {
		this.address = address;
	}

	public int getAddress() {
		return address;
	}
}

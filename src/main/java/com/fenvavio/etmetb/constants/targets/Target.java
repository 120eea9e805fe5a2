/*
 * Enumerates the trace targets that the decompressor factory switches on to pick a decoder.
 */
package com.fenvavio.etmetb.constants.targets;

/**
 * The supported trace targets.
 */
public enum Target {
	/**
	 * The factory has no case for this value, so it throws.
	 */
	UNSUPPORTED,

	GENERIC_M3,
	GENERIC_M4,

	NXP_M3,
	NXP_M4,
	NXP_M0_PLUS,

	FREESCALE_M3,
	FREESCALE_M4,
	FREESCALE_M0_PLUS,
	
}

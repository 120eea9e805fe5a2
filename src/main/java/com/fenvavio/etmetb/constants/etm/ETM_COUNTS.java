/*
 * Names the ETM resources that have a number to count; the members carry no data, so only the name
 * tells them apart.
 */
package com.fenvavio.etmetb.constants.etm;

/**
 * Countable ETM resources, as found by Features from the ETM configuration registers. Features
 * saves the counts by name, so the names must not change.
 */
public enum ETM_COUNTS {
	CONTEXT_COMPARATORS,
	COUNTERS,
	DATA_COMPARATORS,
	EMBEDDED_ICE_WATCHPOINT_INPUTS,
	EXTENDED_EXTERNAL_INPUT_BUS_SIZE,
	EXTENDED_EXTERNAL_INPUT_SELECTORS,
	EXTERNAL_INPUTS,
	EXTERNAL_OUTPUTS,
	FIFO_DEPTH,
	INSTRUM_RESOURCES,
	MMDECODER_INPUTS,
	PAIR_ADDRESS_COMPARATORS
}

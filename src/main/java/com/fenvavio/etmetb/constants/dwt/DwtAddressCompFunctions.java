/*
 * Pairs each comparator function with its FUNCTION field value and its dialog text. matches
 * compares only the low four bits of a register value, so members that share a value all match the
 * same register. For example, 0b1001 matches both CMPMATCH_DATA_ADD_RO and CMPMATCH_DATA_VALUE_RO.
 * matchInList turns a member into its position in a combo list.
 */
package com.fenvavio.etmetb.constants.dwt;

/**
 * The DWT comparator functions this plug-in offers, with the ARMv7-M DWT_FUNCTION encoding each is
 * written with: FUNCTION [3:0] and EMITRANGE [5]. WP_ forms raise a watchpoint debug event, CMPMATCH_
 * forms raise the comparator's CMPMATCH output (the ETM/MTB trigger). The data value forms share
 * FUNCTION with the data address forms and differ by DATAVMATCH, the cycle counter form by
 * CYCMATCH; those bits are the caller's to set and check.
 */
public enum DwtAddressCompFunctions {
	/**
	 * FUNCTION 0, the value of a comparator that is switched off.
	 */
	DISABLED(0b0000, "Disabled"),
	/**
	 * A setting none of these describes; it matches no FUNCTION value.
	 */
	UNKNOWN(-1, "Unknown"),

	CMPMATCH_INS_ADD(0b1000, "Trigger on instruction address"),
	CMPMATCH_DATA_ADD_RO(0b1001, "Trigger on data address read"),
	CMPMATCH_DATA_ADD_WO(0b1010, "Trigger on data address write"),
	CMPMATCH_DATA_ADD_RW(0b1011, "Trigger on data address read/write"),
	/**
	 * These reuse the FUNCTION values of the three data address forms above (0b1001 to 0b1011), so
	 * matches gives true for both forms of each pair.
	 */
	CMPMATCH_DATA_VALUE_RO(0b1001, "Trigger on data value read"),
	CMPMATCH_DATA_VALUE_WO(0b1010, "Trigger on data value write"),
	CMPMATCH_DATA_VALUE_RW(0b1011, "Trigger on data value read/write"),
	/**
	 * Shares 0b1000 with CMPMATCH_INS_ADD.
	 */
	CMPMATCH_CYCLE_COUNTER(0b1000, "Trigger on cycle count"),

	WP_INS_ADD(0b0100, "Watchpoint on instruction address"),
	WP_DATA_ADD_RO(0b0101, "Watchpoint on data address read"),
	WP_DATA_ADD_WO(0b0110, "Watchpoint on data address write"),
	WP_DATA_ADD_RW(0b0111, "Watchpoint on data address read/write"),
	WP_DATA_VALUE_RO(0b0101, "Watchpoint on data value read"),
	WP_DATA_VALUE_WO(0b0110, "Watchpoint on data value write"),
	WP_DATA_VALUE_RW(0b0111, "Watchpoint on data value read/write");

	/**
	 * Keeps bits [3:0] only. For example, 0x50A (bits 10 and 8 set, FUNCTION 0b1010) masks to
	 * 0b1010, which matches CMPMATCH_DATA_ADD_WO and also CMPMATCH_DATA_VALUE_WO.
	 */
	private static final int FUNCTION_MASK = 0xF;

	private final int format;
	private final String desc;

	DwtAddressCompFunctions(int format, String desc) {
		this.format = format;
		this.desc = desc;
	}

	/**
	 * Whether the FUNCTION field [3:0] of the given DWT_FUNCTION value is this function's.
	 */
	public boolean matches(int functionRegister) {
		// A masked value lies in 0 to 15, so UNKNOWN's -1 never matches.
		return (functionRegister & FUNCTION_MASK) == format;
	}

	/**
	 * The DWT_FUNCTION.FUNCTION value of this function.
	 */
	public int getFormat() {
		return format;
	}

	/**
	 * The DWT_FUNCTION.EMITRANGE value of this function; it only matters for the trace-emitting
	 * functions, none of which is offered here, so it is 0.
	 */
	public int getEmitRange() {
		return 0;
	}

	/**
	 * Text for the dialogs.
	 */
	public String getDesc() {
		return desc;
	}

	/**
	 * The index of this function in the list, or 0 (the list's first entry, DISABLED in the lists
	 * DwtFeatureCheck builds) when the list does not hold it.
	 */
	public int matchInList(DwtAddressCompFunctions[] list) {
		for (int i = 0; i < list.length; i++) {
			if (list[i] == this) {
				return i;
			}
		}
		// A member missing from the list falls back to 0, so a caller cannot tell "not found" from
		// "first entry".
		return 0;
	}
}

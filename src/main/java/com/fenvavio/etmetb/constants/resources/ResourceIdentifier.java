/*
 * Pairs each event resource with its 7-bit identifier and a name for the dialogs. decodeResource
 * searches a values array made once. getCode is package-private and is read by
 * ResBooleanFunction.event when it packs an event. The runs are grouped by declaration, not sorted
 * by code.
 */
package com.fenvavio.etmetb.constants.resources;

/**
 * ETMv3 event resources, each with its 7-bit resource identifier: the resource type in bits [6:4]
 * and the index in bits [3:0]. Within each numbered run the members follow each other in
 * declaration order, so X_1.ordinal() + i is resource i + 1 of that run.
 */
public enum ResourceIdentifier {
	/**
	 * Type 0b100 with index 0 to 3, giving 0x40 to 0x43.
	 */
	COUNTER_1(0x40, "Counter 1 at zero"),
	COUNTER_2(0x41, "Counter 2 at zero"),
	COUNTER_3(0x42, "Counter 3 at zero"),
	COUNTER_4(0x43, "Counter 4 at zero"),

	/**
	 * Type 0b010 with index 0 to 7, giving 0x20 to 0x27.
	 */
	ICE_WATCH_CMP_1(0x20, "Watchpoint comparator 1"),
	ICE_WATCH_CMP_2(0x21, "Watchpoint comparator 2"),
	ICE_WATCH_CMP_3(0x22, "Watchpoint comparator 3"),
	ICE_WATCH_CMP_4(0x23, "Watchpoint comparator 4"),
	ICE_WATCH_CMP_5(0x24, "Watchpoint comparator 5"),
	ICE_WATCH_CMP_6(0x25, "Watchpoint comparator 6"),
	ICE_WATCH_CMP_7(0x26, "Watchpoint comparator 7"),
	ICE_WATCH_CMP_8(0x27, "Watchpoint comparator 8"),

	/**
	 * Type 0b110 with index 0 to 3, giving 0x60 to 0x63.
	 */
	EXTERNAL_INPUT_1(0x60, "External input 1"),
	EXTERNAL_INPUT_2(0x61, "External input 2"),
	EXTERNAL_INPUT_3(0x62, "External input 3"),
	EXTERNAL_INPUT_4(0x63, "External input 4"),

	/**
	 * The same type as the external inputs, 0b110, but with index 8 to 11, giving 0x68 to 0x6B.
	 */
	EXTENDED_EXTERNAL_INPUT_SELECTOR_1(0x68, "Extended external input selector 1"),
	EXTENDED_EXTERNAL_INPUT_SELECTOR_2(0x69, "Extended external input selector 2"),
	EXTENDED_EXTERNAL_INPUT_SELECTOR_3(0x6A, "Extended external input selector 3"),
	EXTENDED_EXTERNAL_INPUT_SELECTOR_4(0x6B, "Extended external input selector 4"),

	/**
	 * Type 0b101 with index 8 to 10, giving 0x58 to 0x5A.
	 */
	CONTEXT_COMPARATOR_1(0x58, "Context ID comparator 1"),
	CONTEXT_COMPARATOR_2(0x59, "Context ID comparator 2"),
	CONTEXT_COMPARATOR_3(0x5A, "Context ID comparator 3"),

	/**
	 * Type 0b001 with index 8 to 11, giving 0x18 to 0x1B.
	 */
	INSTRUMENTATION_1(0x18, "Instrumentation resource 1"),
	INSTRUMENTATION_2(0x19, "Instrumentation resource 2"),
	INSTRUMENTATION_3(0x1A, "Instrumentation resource 3"),
	INSTRUMENTATION_4(0x1B, "Instrumentation resource 4"),

	/**
	 * The hard-wired input, always true.
	 */
	HARD_WIRED(0x6F, "Hard-wired (always true)"),

	/**
	 * Type 0b101 with index 15, giving 0x5F; HARD_WIRED above is type 0b110 with index 15.
	 */
	TRACE_START_STOP_RES(0x5F, "Trace start/stop");

	/**
	 * values() builds a new array on every call; this one is shared by decodeResource and
	 * cachedValues, so a write into the array cachedValues returns would change what
	 * decodeResource finds.
	 */
	private static final ResourceIdentifier[] VALUES = values();

	private final int code;
	private final String displayName;

	ResourceIdentifier(int code, String displayName) {
		this.code = code;
		this.displayName = displayName;
	}

	/**
	 * The values() array made once; callers must not change it.
	 */
	public static ResourceIdentifier[] cachedValues() {
		return VALUES;
	}

	/**
	 * The resource with the given 7-bit identifier, or null when none of these has it (for
	 * example 0, which an event with no resource B carries).
	 */
	public static ResourceIdentifier decodeResource(int code) {
		// A linear search; no two members share a code, so the first hit is the only one.
		for (ResourceIdentifier r : VALUES) {
			if (r.code == code) {
				return r;
			}
		}
		return null;
	}

	/**
	 * The 7-bit resource identifier.
	 */
	int getCode() {
		return code;
	}

	public String getDisplayName() {
		return displayName;
	}
}

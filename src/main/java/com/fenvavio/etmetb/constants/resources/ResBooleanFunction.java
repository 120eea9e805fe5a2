/*
 * Maps each event function to its 3-bit code and records whether it reads resource B. match
 * decodes a code back to a function. event packs the function and its resources into one event
 * word.
 */
package com.fenvavio.etmetb.constants.resources;

/**
 * The ETMv3 event functions that combine resource A and resource B, declared in the order of
 * their 3-bit encoding (the dialogs map their combo items by ordinal).
 */
public enum ResBooleanFunction {
	A(0b000, false),
	NOT_A(0b001, false),
	A_AND_B(0b010, true),
	NOT_A_AND_B(0b011, true),
	NOT_A_AND_NOT_B(0b100, true),
	A_OR_B(0b101, true),
	NOT_A_OR_B(0b110, true),
	NOT_A_OR_NOT_B(0b111, true);

	/**
	 * Position of the function field in an event: function [16:14], resource B [13:7],
	 * resource A [6:0].
	 */
	private static final int FUNCTION_SHIFT = 14;
	private static final int RESOURCE_B_SHIFT = 7;

	private final int code;
	private final boolean usesB;

	ResBooleanFunction(int code, boolean usesB) {
		this.code = code;
		this.usesB = usesB;
	}

	/**
	 * The function with the given 3-bit encoding, or null when none matches.
	 */
	public static ResBooleanFunction match(int code) {
		for (ResBooleanFunction f : values()) {
			if (f.code == code) {
				return f;
			}
		}
		// Only codes 0 to 7 match, so any other value gives null, which the caller must check.
		return null;
	}

	/**
	 * Encode the event of this function over the two resources. B may be null for A and NOT_A,
	 * and is then encoded as 0.
	 *
	 * @throws IllegalArgumentException when A is null, or B is null for a two-resource function
	 */
	public int event(ResourceIdentifier a, ResourceIdentifier b) {
		if (a == null) {
			throw new IllegalArgumentException("Resource A must be set");
		}
		if (b == null && usesB) {
			throw new IllegalArgumentException("Resource B must be set for this function");
		}
		// Example: NOT_A_OR_B over COUNTER_1 (0x40) and ICE_WATCH_CMP_2 (0x21) gives 0x18000 from
		// the function, then with B below gives 0x18000 | 0x1080 | 0x40 = 0x190C0.
		int event = (code << FUNCTION_SHIFT) | a.getCode();
		// A B passed to A or NOT_A is still encoded, though those functions do not use it.
		if (b != null) {
			event |= b.getCode() << RESOURCE_B_SHIFT;
		}
		return event;
	}
}

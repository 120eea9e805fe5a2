/*
 * Stand-in for the maker's evaluation licence type (com.fenvavio.utils): expires at a given instant.
 */
package com.fenvavio.utils.license.types;

import java.time.Instant;

public class EVALUATION extends AbstractLicense {

	private final Instant fEnd;

	public EVALUATION(Instant end) {
		fEnd = end;
	}

	@Override
	public boolean hasExpired() {
		return Instant.now().isAfter(fEnd);
	}
}

/*
 * Stand-in for the maker's expired evaluation licence type (com.fenvavio.utils): always expired.
 */
package com.fenvavio.utils.license.types;

public class EVALUATION_Expired extends AbstractLicense {

	@Override
	public boolean hasExpired() {
		return true;
	}
}

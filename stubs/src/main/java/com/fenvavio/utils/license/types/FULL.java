/*
 * Stand-in for the maker's full licence type (com.fenvavio.utils): never expires.
 */
package com.fenvavio.utils.license.types;

public class FULL extends AbstractLicense {

	@Override
	public boolean hasExpired() {
		return false;
	}
}

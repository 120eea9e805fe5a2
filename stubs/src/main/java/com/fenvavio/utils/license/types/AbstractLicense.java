/*
 * Stand-in for the maker's licence base type (com.fenvavio.utils). The stand-in licence server
 * (ProductConfiguration) never hands one out.
 */
package com.fenvavio.utils.license.types;

public abstract class AbstractLicense {

	/**
	 * @return whether the licence is past its end
	 */
	public abstract boolean hasExpired();
}

/*
 * Stand-in for the maker's ProductConfiguration (com.fenvavio.utils): the licence server and product
 * identity. This stand-in always refuses: there is no licence, and nothing changes that.
 */
package com.fenvavio.utils.config;

import com.fenvavio.utils.license.types.AbstractLicense;

public final class ProductConfiguration {

	private ProductConfiguration() {
	}

	/**
	 * @return the product's licence: always null (no licence)
	 */
	public static AbstractLicense getLicense() {
		return null;
	}

	/**
	 * @return the name of the product hosting the plug-in
	 */
	public static String getProductName() {
		return "Instruction Trace"; //$NON-NLS-1$
	}
}

/*
 * Bundle activator of the stand-ins bundle (no counterpart in CDT): gives the DSF services started by
 * the stand-in launch a bundle context to register with.
 */
package com.fenvavio.etmetb.stubs;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The stand-ins bundle's plug-in object.
 */
public class StubsActivator extends Plugin {

	/** The stand-ins bundle's symbolic name. */
	public static final String PLUGIN_ID = "com.fenvavio.etmetb.stubs"; //$NON-NLS-1$

	private static StubsActivator fgDefault;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		fgDefault = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		fgDefault = null;
		super.stop(context);
	}

	/** The running plug-in, or null outside OSGi. */
	public static StubsActivator getDefault() {
		return fgDefault;
	}

	/** The bundle context, or null outside OSGi. */
	public static BundleContext getContext() {
		return fgDefault == null ? null : fgDefault.getBundle().getBundleContext();
	}
}

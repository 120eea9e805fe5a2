/*
 * Picks the ConfigDialog subclass that matches the runtime type of the given TraceConfigurer,
 * testing the types in order. It returns null when no test matches, or when building the Mtb or
 * NXP Mtb dialog throws, so callers must check for null.
 */
package com.fenvavio.etmetb.dialog;

import com.fenvavio.etmetb.configure.EtmEtbTraceConfigurer;
import com.fenvavio.etmetb.configure.MtbTraceConfigurer;
import com.fenvavio.etmetb.configure.NxpMtbTraceConfigurer;
import com.fenvavio.etmetb.configure.TraceConfigurer;

import org.eclipse.swt.widgets.Shell;

public class ConfigDialogFactory {

	/**
	 * The private constructor stops instances being made outside this class; only the static
	 * method is used.
	 */
	private ConfigDialogFactory () {}
	
	public static ConfigDialog getConfigDialog (Shell parentShell, String title, String message, TraceConfigurer config) {
		
		if (config instanceof EtmEtbTraceConfigurer) {
			return new ETMConfigDialog(parentShell, title, message, config);
		}
		else if (config instanceof MtbTraceConfigurer) {
			ConfigDialog configDialog = null;
			
			// Any exception from the constructor is swallowed here, so the method returns null.
			try {
				configDialog = new MtbConfigDialog(parentShell, title, message, config);
			} catch (Exception e) {
			}
			
			return configDialog;
		}
		else if (config instanceof NxpMtbTraceConfigurer) {
			ConfigDialog configDialog = null;
			
			try {
				configDialog = new NxpMtbConfigDialog(parentShell, title, message, config);
			} catch (Exception e) {
			}
			
			return configDialog;
		}
		
		// Reached for a null config or any other configurer type.
		return null;
	}

}

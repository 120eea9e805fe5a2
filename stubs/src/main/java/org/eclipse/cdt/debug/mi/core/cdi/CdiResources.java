// Stand-in for CDT's legacy CdiResources: the messages of the legacy CDI layer by key.
package org.eclipse.cdt.debug.mi.core.cdi;

import java.util.Map;

public class CdiResources {

	private static final Map<String, String> MESSAGES = Map.of(
			"cdi.Common.No_answer", "No answer"); //$NON-NLS-1$ //$NON-NLS-2$

	private CdiResources() {
	}

	/**
	 * @return the message, or "!key!" for an unknown key
	 */
	public static String getString(String key) {
		String message = MESSAGES.get(key);
		// Only one key is defined here, whereas CDT's class reads every key from its resource
		// bundle.
		return message != null ? message : '!' + key + '!';
	}
}

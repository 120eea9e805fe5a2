// Stand-in for CDT's org.eclipse.cdt.utils.Platform: answers as org.eclipse.core.runtime.Platform.
package org.eclipse.cdt.utils;

import org.osgi.framework.Bundle;

public class Platform {

	private Platform() {
	}

	public static Bundle getBundle(String symbolicName) {
		return org.eclipse.core.runtime.Platform.getBundle(symbolicName);
	}
}

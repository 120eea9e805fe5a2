// Stand-in for CDT's CCorePlugin: the entry to the C model and the C index.
package org.eclipse.cdt.core;

import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.index.SourceScanIndexManager;
import org.eclipse.cdt.core.model.CoreModel;

public class CCorePlugin {

	/**
	 * Built here on class load, whereas CDT's CCorePlugin is a bundle activator created by OSGi.
	 */
	private static final CCorePlugin fgDefault = new CCorePlugin();
	private static final IIndexManager fgIndexManager = new SourceScanIndexManager();

	private CCorePlugin() {
	}

	public static CCorePlugin getDefault() {
		return fgDefault;
	}

	public CoreModel getCoreModel() {
		return CoreModel.getDefault();
	}

	public static IIndexManager getIndexManager() {
		return fgIndexManager;
	}
}

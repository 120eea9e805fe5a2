// Stand-in for CDT's IIndexFileLocation: where an indexed file is.
package org.eclipse.cdt.core.index;

public interface IIndexFileLocation {

	/**
	 * @return the workspace-relative full path of the file, e.g. "/project/src/main.c"
	 */
	String getFullPath();
}

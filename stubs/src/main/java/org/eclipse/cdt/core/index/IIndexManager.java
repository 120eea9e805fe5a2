// Stand-in for CDT's IIndexManager: hands out the index of a C project.
package org.eclipse.cdt.core.index;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.runtime.CoreException;

public interface IIndexManager {

	/**
	 * @param options
	 *            CDT's index options; ignored
	 */
	IIndex getIndex(ICProject project, int options) throws CoreException;
}

// Stand-in for CDT's IIndexFile: a source file known to the index.
package org.eclipse.cdt.core.index;

import org.eclipse.core.runtime.CoreException;

public interface IIndexFile {

	IIndexFileLocation getLocation() throws CoreException;
}

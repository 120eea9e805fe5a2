// Stand-in for CDT's IIndexName: an occurrence (here: a definition) of a binding in a file.
package org.eclipse.cdt.core.index;

import org.eclipse.core.runtime.CoreException;

public interface IIndexName {

	IIndexFile getFile() throws CoreException;
}

// Stand-in for CDT's IDMContext: a data-model context (a thread, a process, a disassembly target)
// of a DSF session; adaptable, and linked to its parent contexts.
package org.eclipse.cdt.dsf.datamodel;

import org.eclipse.core.runtime.IAdaptable;

public interface IDMContext extends IAdaptable {

	/**
	 * @return the id of the DsfSession the context belongs to
	 */
	String getSessionId();

	/**
	 * @return the parent contexts, empty for a root context
	 */
	IDMContext[] getParents();
}

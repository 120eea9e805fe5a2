// Stand-in for CDT's IDisassembly: only its context type, the context disassembly commands act on.
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

public interface IDisassembly {

	interface IDisassemblyDMContext extends IDMContext {
	}
}

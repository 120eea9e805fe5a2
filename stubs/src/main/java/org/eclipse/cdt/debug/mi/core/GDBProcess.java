// Stand-in for CDT's legacy GDBProcess: the GDB process of a legacy CDI launch, leading to its
// debug target. The stand-in host makes no CDI launches, so none exist at run time.
package org.eclipse.cdt.debug.mi.core;

import org.eclipse.cdt.debug.mi.core.cdi.model.Target;

public class GDBProcess {

	private final Target fTarget;

	public GDBProcess(Target target) {
		fTarget = target;
	}

	public Target getTarget() {
		return fTarget;
	}
}

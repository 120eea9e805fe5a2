// Stand-in for CDT's legacy CDI Target: the debugged target, holding its MI session.
package org.eclipse.cdt.debug.mi.core.cdi.model;

import org.eclipse.cdt.debug.mi.core.MISession;

public class Target {

	private final MISession fSession;

	public Target(MISession session) {
		fSession = session;
	}

	public MISession getMISession() {
		return fSession;
	}
}

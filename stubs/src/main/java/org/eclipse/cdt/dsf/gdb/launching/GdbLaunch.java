/*
 * Stand-in for CDT's GdbLaunch: the launch of a DSF-GDB debug session. It knows its DsfSession and adapts
 * to the session's execution context, so a selected launch is a debug context the plug-in can use.
 */
package org.eclipse.cdt.dsf.gdb.launching;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.ISourceLocator;

/**
 * A launch with a DSF session.
 */
public class GdbLaunch extends Launch {

	private DsfSession fSession;
	private IDMContext fContext;

	public GdbLaunch(ILaunchConfiguration launchConfiguration, String mode, ISourceLocator locator) {
		super(launchConfiguration, mode, locator);
	}

	/** The launch's debug session, null before the launch has started it. */
	public DsfSession getSession() {
		// This gives null until setSession is called; CDT's GdbLaunch starts its own DsfSession
		// when it is constructed.
		return fSession;
	}

	/** Sets the debug session and the execution context this launch adapts to. */
	public void setSession(DsfSession session, IDMContext context) {
		fSession = session;
		fContext = context;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter == IDMContext.class && fContext != null) {
			return (T) fContext;
		}
		return super.getAdapter(adapter);
	}
}

// Stand-in for CDT's IDsfService: a service of one DSF session, registered in OSGi with the
// session id as a property.
package org.eclipse.cdt.dsf.service;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;

public interface IDsfService {

	/** OSGi service property holding the id of the service's session. */
	String PROP_SESSION_ID = "org.eclipse.cdt.dsf.service.IDsfService.session_id"; //$NON-NLS-1$

	DsfSession getSession();

	DsfExecutor getExecutor();

	void initialize(RequestMonitor requestMonitor);

	void shutdown(RequestMonitor requestMonitor);
}

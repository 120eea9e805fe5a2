// Stand-in for CDT's DsfServicesTracker: finds the OSGi-registered services of one DSF session.
package org.eclipse.cdt.dsf.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Each service got through the tracker is held until dispose().
 */
public class DsfServicesTracker {

	private final BundleContext fBundleContext;
	private final String fSessionId;
	private final List<ServiceReference<?>> fReferences = new ArrayList<ServiceReference<?>>();

	public DsfServicesTracker(BundleContext bundleContext, String sessionId) {
		fBundleContext = bundleContext;
		fSessionId = sessionId;
	}

	/**
	 * @return the session's service registered under the class's name (the highest ranked if
	 *         several), or null
	 */
	public <V> V getService(Class<V> serviceClass) {
		String filter = "(" + IDsfService.PROP_SESSION_ID + "=" + fSessionId + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Collection<ServiceReference<V>> refs;
		try {
			refs = fBundleContext.getServiceReferences(serviceClass, filter);
		} catch (InvalidSyntaxException e) {
			return null;
		}
		if (refs.isEmpty()) {
			return null;
		}
		// CDT's tracker caches each service it finds and returns the cached one on later calls;
		// this stub looks it up again on each call and holds one reference per call until dispose.
		ServiceReference<V> ref = Collections.max(refs);
		V service = fBundleContext.getService(ref);
		if (service != null) {
			synchronized (fReferences) {
				fReferences.add(ref);
			}
		}
		return service;
	}

	/**
	 * Releases the services got through this tracker.
	 */
	public void dispose() {
		synchronized (fReferences) {
			for (ServiceReference<?> ref : fReferences) {
				fBundleContext.ungetService(ref);
			}
			fReferences.clear();
		}
	}
}

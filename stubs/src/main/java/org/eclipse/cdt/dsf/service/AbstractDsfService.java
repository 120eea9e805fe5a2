// Stand-in for CDT's AbstractDsfService: base of a session's services; registers the service in
// OSGi under given class names with the session id as a property.
package org.eclipse.cdt.dsf.service;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public abstract class AbstractDsfService implements IDsfService {

	private final DsfSession fSession;
	private ServiceRegistration<?> fRegistration;

	public AbstractDsfService(DsfSession session) {
		fSession = session;
	}

	@Override
	public DsfSession getSession() {
		return fSession;
	}

	@Override
	public DsfExecutor getExecutor() {
		return fSession.getExecutor();
	}

	/**
	 * Default: nothing to set up; completes rm.
	 */
	@Override
	public void initialize(RequestMonitor requestMonitor) {
		requestMonitor.done();
	}

	/**
	 * Default: unregisters the service and completes rm.
	 */
	@Override
	public void shutdown(RequestMonitor requestMonitor) {
		unregister();
		requestMonitor.done();
	}

	/**
	 * @return the context of the bundle the service is registered by
	 */
	protected abstract BundleContext getBundleContext();

	/**
	 * Registers this service in OSGi under the given class names, with the given properties plus
	 * the session id ({@link IDsfService#PROP_SESSION_ID}).
	 */
	protected void register(String[] classes, Dictionary<String, ?> properties) {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		for (Enumeration<String> keys = properties.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			props.put(key, properties.get(key));
		}
		props.put(PROP_SESSION_ID, fSession.getId());
		fRegistration = getBundleContext().registerService(classes, this, props);
	}

	protected void unregister() {
		if (fRegistration != null) {
			fRegistration.unregister();
			fRegistration = null;
		}
	}

}

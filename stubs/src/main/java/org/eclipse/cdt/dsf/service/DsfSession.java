// Stand-in for CDT's DsfSession: the registry of debug sessions, each with its executor, model
// adapters and service event listeners.
package org.eclipse.cdt.dsf.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.DsfRunnable;
import org.osgi.framework.Filter;

/**
 * Sessions are started and ended by the debugger's launch; started/ended listeners are called
 * synchronously by startSession/endSession. dispatchEvent delivers an event, on the session's
 * executor, to every listener method annotated @DsfServiceEventHandler whose single parameter
 * type accepts the event (a listener with a filter only gets events whose service properties
 * match it).
 */
public class DsfSession {

	public interface SessionStartedListener {
		void sessionStarted(DsfSession session);
	}

	public interface SessionEndedListener {
		void sessionEnded(DsfSession session);
	}

	/** A registered service event listener with its filter and handler methods. */
	private static class ListenerEntry {
		final Object fListener;
		final Filter fFilter;
		final List<Method> fHandlers = new ArrayList<Method>();

		ListenerEntry(Object listener, Filter filter) {
			fListener = listener;
			fFilter = filter;
			for (Method m : listener.getClass().getMethods()) {
				if (m.isAnnotationPresent(DsfServiceEventHandler.class) && m.getParameterCount() == 1) {
					// Public methods of non-public (e.g. anonymous) classes still need this.
					m.setAccessible(true);
					fHandlers.add(m);
				}
			}
		}
	}

	private static final Map<String, DsfSession> fgSessions = new LinkedHashMap<String, DsfSession>();
	private static final List<SessionStartedListener> fgStartedListeners = new CopyOnWriteArrayList<SessionStartedListener>();
	private static final List<SessionEndedListener> fgEndedListeners = new CopyOnWriteArrayList<SessionEndedListener>();
	private static int fgNextId;

	private final String fId;
	private final DsfExecutor fExecutor;
	private final Map<Class<?>, Object> fAdapters = new ConcurrentHashMap<Class<?>, Object>();
	private final List<ListenerEntry> fListeners = new CopyOnWriteArrayList<ListenerEntry>();

	private DsfSession(String id, DsfExecutor executor) {
		fId = id;
		fExecutor = executor;
	}

	/**
	 * Creates and registers a session with a new id, then tells the started listeners.
	 *
	 * @param ownerId
	 *            id of the plug-in that owns the session (not kept)
	 */
	public static DsfSession startSession(DsfExecutor executor, String ownerId) {
		DsfSession session;
		synchronized (fgSessions) {
			session = new DsfSession(Integer.toString(fgNextId++), executor);
			fgSessions.put(session.getId(), session);
		}
		for (SessionStartedListener l : fgStartedListeners) {
			l.sessionStarted(session);
		}
		return session;
	}

	/**
	 * Removes the session from the registry, then tells the ended listeners.
	 */
	public static void endSession(DsfSession session) {
		synchronized (fgSessions) {
			if (fgSessions.remove(session.getId()) == null) {
				return;
			}
		}
		for (SessionEndedListener l : fgEndedListeners) {
			l.sessionEnded(session);
		}
	}

	/**
	 * @return the active session with this id, or null
	 */
	public static DsfSession getSession(String sessionId) {
		synchronized (fgSessions) {
			return fgSessions.get(sessionId);
		}
	}

	public static DsfSession[] getActiveSessions() {
		synchronized (fgSessions) {
			return fgSessions.values().toArray(new DsfSession[0]);
		}
	}

	public static void addSessionStartedListener(SessionStartedListener listener) {
		fgStartedListeners.add(listener);
	}

	public static void removeSessionStartedListener(SessionStartedListener listener) {
		fgStartedListeners.remove(listener);
	}

	public static void addSessionEndedListener(SessionEndedListener listener) {
		fgEndedListeners.add(listener);
	}

	public static void removeSessionEndedListener(SessionEndedListener listener) {
		fgEndedListeners.remove(listener);
	}

	public String getId() {
		return fId;
	}

	public DsfExecutor getExecutor() {
		return fExecutor;
	}

	public void registerModelAdapter(Class<?> adapterType, Object adapter) {
		fAdapters.put(adapterType, adapter);
	}

	/**
	 * @return the object registered for this type (e.g. the session's ILaunch), or null
	 */
	public Object getModelAdapter(Class<?> adapterType) {
		return fAdapters.get(adapterType);
	}

	/**
	 * @param filter
	 *            null for every event, else only events whose service properties match
	 */
	public void addServiceEventListener(Object listener, Filter filter) {
		fListeners.add(new ListenerEntry(listener, filter));
	}

	public void removeServiceEventListener(Object listener) {
		for (ListenerEntry e : fListeners) {
			if (e.fListener == listener) {
				fListeners.remove(e);
			}
		}
	}

	/**
	 * Delivers the event on the session executor.
	 *
	 * @param serviceProperties
	 *            the properties of the service sending the event, matched against listener
	 *            filters; may be null
	 */
	public void dispatchEvent(final Object event, final Dictionary<String, ?> serviceProperties) {
		fExecutor.execute(new DsfRunnable() {
			@Override
			public void run() {
				for (ListenerEntry entry : fListeners) {
					if (entry.fFilter != null && (serviceProperties == null || !entry.fFilter.match(serviceProperties))) {
						continue;
					}
					for (Method m : entry.fHandlers) {
						if (!m.getParameterTypes()[0].isInstance(event)) {
							continue;
						}
						try {
							m.invoke(entry.fListener, event);
						} catch (InvocationTargetException e) {
							System.err.println("DsfSession: event handler " + m + " failed on " + event); //$NON-NLS-1$ //$NON-NLS-2$
							e.getCause().printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			public String toString() {
				return "Dispatch of " + event + " in session " + fId; //$NON-NLS-1$ //$NON-NLS-2$
			}
		});
	}

	@Override
	public String toString() {
		return "DsfSession[" + fId + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}

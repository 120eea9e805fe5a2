// Stand-in for CDT's RequestCache: caches the result of one asynchronous request; the subclass
// says how to retrieve it. State is used on the given executor only.
package org.eclipse.cdt.dsf.concurrent;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * update() completes at once when the value is cached; otherwise it starts retrieve() (once, for
 * all callers waiting) and completes the callers, with the retrieval's status, when the result
 * arrives. The value is then read with getData().
 */
public abstract class RequestCache<V> {

	private final ImmediateInDsfExecutor fExecutor;
	private final List<RequestMonitor> fWaiting = new ArrayList<RequestMonitor>();
	private boolean fValid;
	private V fData;
	private IStatus fStatus = Status.OK_STATUS;

	public RequestCache(ImmediateInDsfExecutor executor) {
		fExecutor = executor;
	}

	/**
	 * Fetches the value; rm carries the data or the failure.
	 */
	protected abstract void retrieve(DataRequestMonitor<V> rm);

	public void update(final RequestMonitor rm) {
		fExecutor.execute(new DsfRunnable() {
			@Override
			public void run() {
				if (fValid) {
					complete(rm);
					return;
				}
				fWaiting.add(rm);
				if (fWaiting.size() > 1) {
					return; // a retrieval is already under way
				}
				retrieve(new DataRequestMonitor<V>(fExecutor, null) {
					@Override
					protected void handleCompleted() {
						fData = getData();
						fStatus = getStatus();
						fValid = true;
						List<RequestMonitor> waiting = new ArrayList<RequestMonitor>(fWaiting);
						fWaiting.clear();
						for (RequestMonitor w : waiting) {
							complete(w);
						}
					}
				});
			}
		});
	}

	private void complete(RequestMonitor rm) {
		if (!fStatus.isOK()) {
			rm.setStatus(fStatus);
		}
		rm.done();
	}

	/**
	 * @return the cached value, null before the first retrieval completed
	 */
	public V getData() {
		// This returns null, or stale data, whatever the state, while CDT's cache throws
		// IllegalStateException when data is read while it is not valid.
		return fData;
	}
}

// Stand-in for CDT's RequestMonitor: the callback of an asynchronous DSF request. It completes on
// its executor and hands a failure to its parent monitor.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The request's code sets a status (OK unless told otherwise) and calls done() once. The
 * monitor then runs handleCompleted() on its executor, which calls handleSuccess() or
 * handleError(). By default a success completes the parent, and an error is copied to the parent
 * before the parent completes; a monitor without parent reports an error on the error stream.
 */
public class RequestMonitor {

	/** Plug-in id used in the statuses this class makes. */
	static final String PLUGIN_ID = "org.eclipse.cdt.dsf"; //$NON-NLS-1$

	private final Executor fExecutor;
	private final RequestMonitor fParentRequestMonitor;
	private IStatus fStatus = Status.OK_STATUS;
	private boolean fSubmitted;

	public RequestMonitor(Executor executor, RequestMonitor parentRequestMonitor) {
		fExecutor = executor;
		fParentRequestMonitor = parentRequestMonitor;
	}

	public synchronized void setStatus(IStatus status) {
		fStatus = status;
	}

	public synchronized IStatus getStatus() {
		return fStatus;
	}

	/**
	 * @return true while the status is no worse than INFO
	 */
	public boolean isSuccess() {
		// This stub has no cancel state. CDT's isSuccess is also false for a cancelled request,
		// which then goes to a cancel handler instead.
		return getStatus().getSeverity() <= IStatus.INFO;
	}

	/**
	 * @return true once done() has been called
	 */
	public synchronized boolean getSubmitted() {
		return fSubmitted;
	}

	/**
	 * Marks the request finished and runs handleCompleted() on the executor. A second call is
	 * reported and ignored.
	 */
	public void done() {
		synchronized (this) {
			if (fSubmitted) {
				// A repeated done() is only printed here, while CDT's RequestMonitor throws
				// IllegalStateException.
				System.err.println("RequestMonitor: done() called more than once: " + this); //$NON-NLS-1$
				return;
			}
			fSubmitted = true;
		}
		try {
			fExecutor.execute(new DsfRunnable() {
				@Override
				public void run() {
					handleCompleted();
				}

				@Override
				public String toString() {
					return "Completion of " + RequestMonitor.this; //$NON-NLS-1$
				}
			});
		} catch (RejectedExecutionException e) {
			// The executor is shut down: nobody will run the handlers, so the parent is told.
			System.err.println("RequestMonitor: executor rejected completion of " + this); //$NON-NLS-1$
			if (fParentRequestMonitor != null) {
				fParentRequestMonitor.setStatus(new Status(IStatus.ERROR, PLUGIN_ID,
						"Executor shut down before the request completed", e)); //$NON-NLS-1$
				fParentRequestMonitor.done();
			}
		}
	}

	/**
	 * Runs on the executor after done(): dispatches to handleSuccess() or handleError().
	 */
	protected void handleCompleted() {
		if (isSuccess()) {
			handleSuccess();
		} else {
			handleError();
		}
	}

	/**
	 * Default: completes the parent, if any.
	 */
	protected void handleSuccess() {
		if (fParentRequestMonitor != null) {
			fParentRequestMonitor.done();
		}
	}

	/**
	 * Default: passes this monitor's status to the parent and completes it; without a parent the
	 * status is reported on the error stream.
	 */
	protected void handleError() {
		if (fParentRequestMonitor != null) {
			fParentRequestMonitor.setStatus(getStatus());
			fParentRequestMonitor.done();
		} else {
			// An unhandled failure is printed here, while CDT's RequestMonitor writes it to the
			// DSF plug-in's log.
			System.err.println("RequestMonitor: unhandled failure in " + this + ": " + getStatus()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public String toString() {
		return getClass().getName() + " [" + getStatus() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}

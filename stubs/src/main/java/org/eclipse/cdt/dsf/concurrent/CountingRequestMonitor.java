// Stand-in for CDT's CountingRequestMonitor: the parent of several sub-requests, completing once
// all of them have completed.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

/**
 * Each sub-request's monitor calls done() on this one. It completes once done() has been called
 * as many times as setDoneCount says; the count may be set before or after the sub-requests
 * finish. Failures of sub-requests are collected, so one failure makes the whole fail.
 */
public class CountingRequestMonitor extends RequestMonitor {

	/** -1 until setDoneCount is called. */
	private int fDoneCount = -1;
	private int fDoneCalls;

	public CountingRequestMonitor(Executor executor, RequestMonitor parentRequestMonitor) {
		super(executor, parentRequestMonitor);
	}

	public void setDoneCount(int count) {
		boolean complete;
		synchronized (this) {
			fDoneCount = count;
			complete = fDoneCalls >= count;
		}
		if (complete) {
			super.done();
		}
	}

	/**
	 * Counts one finished sub-request; the last one completes this monitor.
	 */
	@Override
	public void done() {
		boolean complete;
		synchronized (this) {
			fDoneCalls++;
			complete = fDoneCount >= 0 && fDoneCalls == fDoneCount;
		}
		if (complete) {
			super.done();
		}
	}

	/**
	 * Keeps every failure: the first replaces the OK status, later ones are added to a multi-status.
	 */
	@Override
	public synchronized void setStatus(IStatus status) {
		IStatus current = getStatus();
		if (current.isOK()) {
			super.setStatus(status);
		} else if (!status.isOK()) {
			MultiStatus multi;
			if (current instanceof MultiStatus) {
				multi = (MultiStatus) current;
			} else {
				multi = new MultiStatus(PLUGIN_ID, 0, "Sub-requests failed", null); //$NON-NLS-1$
				multi.add(current);
			}
			multi.add(status);
			super.setStatus(multi);
		}
	}
}

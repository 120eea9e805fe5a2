// Stand-in for CDT's DataRequestMonitor: a RequestMonitor that also carries the request's result.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

public class DataRequestMonitor<V> extends RequestMonitor {

	private V fData;

	public DataRequestMonitor(Executor executor, RequestMonitor parentRequestMonitor) {
		super(executor, parentRequestMonitor);
	}

	public synchronized void setData(V data) {
		fData = data;
	}

	public synchronized V getData() {
		return fData;
	}

	@Override
	public String toString() {
		return super.toString() + " data=" + getData(); //$NON-NLS-1$
	}
}

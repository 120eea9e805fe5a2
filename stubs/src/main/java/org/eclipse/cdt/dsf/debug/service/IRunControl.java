// Stand-in for CDT's IRunControl: the DSF run-control service (resume/suspend) and its execution
// context and events.
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMEvent;

public interface IRunControl {

	/** A context that can run and stop: a process or thread. */
	interface IExecutionDMContext extends IDMContext {
	}

	/** The context has resumed. */
	interface IResumedDMEvent extends IDMEvent<IExecutionDMContext> {
	}

	/** The context has stopped. */
	interface ISuspendedDMEvent extends IDMEvent<IExecutionDMContext> {
	}

	/** The context has started. */
	interface IStartedDMEvent extends IDMEvent<IExecutionDMContext> {
	}

	/** The context has exited. */
	interface IExitedDMEvent extends IDMEvent<IExecutionDMContext> {
	}

	void resume(IExecutionDMContext context, RequestMonitor rm);

	void suspend(IExecutionDMContext context, RequestMonitor rm);
}

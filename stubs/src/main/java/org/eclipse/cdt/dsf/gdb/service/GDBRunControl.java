/*
 * Stand-in for CDT's DSF-GDB run control (GDBRunControl): resumes and suspends the target through GDB
 * (-exec-continue, -exec-interrupt) and turns GDB's asynchronous records into the DSF run control events
 * dispatched on the session. The target has one execution context, which is also the disassembly context.
 */
package org.eclipse.cdt.dsf.gdb.service;

import com.fenvavio.etmetb.stubs.StubsActivator;

import java.util.Hashtable;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IDisassembly.IDisassemblyDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.gdb.service.command.GDBControl;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.osgi.framework.BundleContext;

/**
 * Run control of the session's single target.
 */
public class GDBRunControl extends AbstractDsfService implements IRunControl, GDBControl.IAsyncRecordListener {

	/** The target's execution context; also the context GDB disassembles in. */
	public static class ExecutionDMContext implements IExecutionDMContext, IDisassemblyDMContext {
		private final String fSessionId;

		ExecutionDMContext(String sessionId) {
			fSessionId = sessionId;
		}

		@Override
		public String getSessionId() {
			return fSessionId;
		}

		@Override
		public IDMContext[] getParents() {
			// There are no parent contexts, so a DMContexts ancestor search from here finds only
			// this context; in CDT an execution context sits under its container and command
			// control contexts.
			return new IDMContext[0];
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> T getAdapter(Class<T> adapter) {
			if (adapter.isInstance(this)) {
				return (T) this;
			}
			DsfSession session = DsfSession.getSession(fSessionId);
			return session == null ? null : (T) session.getModelAdapter(adapter);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof ExecutionDMContext && ((ExecutionDMContext) obj).fSessionId.equals(fSessionId);
		}

		@Override
		public int hashCode() {
			return fSessionId.hashCode();
		}

		@Override
		public String toString() {
			return "target(" + fSessionId + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** A run control event of the execution context; its text is GDB's record. */
	private abstract static class RunControlEvent {
		private final IExecutionDMContext fContext;
		private final String fRecord;

		RunControlEvent(IExecutionDMContext context, String record) {
			fContext = context;
			fRecord = record;
		}

		public IExecutionDMContext getDMContext() {
			return fContext;
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "[" + fContext + "] " + fRecord; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static class ResumedEvent extends RunControlEvent implements IResumedDMEvent {
		ResumedEvent(IExecutionDMContext context, String record) {
			super(context, record);
		}
	}

	private static class SuspendedEvent extends RunControlEvent implements ISuspendedDMEvent {
		SuspendedEvent(IExecutionDMContext context, String record) {
			super(context, record);
		}
	}

	private static class StartedEvent extends RunControlEvent implements IStartedDMEvent {
		StartedEvent(IExecutionDMContext context, String record) {
			super(context, record);
		}
	}

	private static class ExitedEvent extends RunControlEvent implements IExitedDMEvent {
		ExitedEvent(IExecutionDMContext context, String record) {
			super(context, record);
		}
	}

	private final GDBControl fControl;
	private final ExecutionDMContext fContext;
	private boolean fSuspended = true;
	private boolean fExited;

	/**
	 * @param session the debug session
	 * @param control the session's GDB
	 */
	public GDBRunControl(DsfSession session, GDBControl control) {
		super(session);
		fControl = control;
		fContext = new ExecutionDMContext(session.getId());
	}

	@Override
	protected BundleContext getBundleContext() {
		return StubsActivator.getContext();
	}

	@Override
	public void initialize(final RequestMonitor rm) {
		super.initialize(new RequestMonitor(getExecutor(), rm) {
			@Override
			protected void handleSuccess() {
				fControl.addAsyncRecordListener(GDBRunControl.this);
				register(new String[] { IRunControl.class.getName(), GDBRunControl.class.getName() },
						new Hashtable<String, String>());
				rm.done();
			}
		});
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		fControl.removeAsyncRecordListener(this);
		super.shutdown(rm);
	}

	/** The target's execution context. */
	public IExecutionDMContext getExecutionContext() {
		return fContext;
	}

	/** True while GDB reports the target stopped. */
	public boolean isSuspended() {
		return fSuspended && !fExited;
	}

	/** True while the target runs. */
	public boolean isRunning() {
		return !fSuspended && !fExited;
	}

	/** Sends -exec-continue. */
	@Override
	public void resume(IExecutionDMContext context, RequestMonitor rm) {
		// Queues -exec-continue whatever the current state, while CDT's run control fails the
		// monitor when the context cannot resume.
		fControl.queueCommand(fControl.getCommandFactory().createMIExecContinue(context),
				new DataRequestMonitor<MIInfo>(getExecutor(), rm));
	}

	/** Sends -exec-interrupt. */
	@Override
	public void suspend(IExecutionDMContext context, RequestMonitor rm) {
		// Queues -exec-interrupt even when the target is already stopped, while CDT's run control
		// fails the monitor when the context cannot suspend.
		fControl.queueCommand(fControl.getCommandFactory().createMIExecInterrupt(context),
				new DataRequestMonitor<MIInfo>(getExecutor(), rm));
	}

	@Override
	public void asyncRecord(String record) {
		if (fExited) {
			return;
		}
		if (record.startsWith("*running")) { //$NON-NLS-1$
			fSuspended = false;
			dispatch(new ResumedEvent(fContext, record));
		} else if (record.startsWith("*stopped")) { //$NON-NLS-1$
			fSuspended = true;
			dispatch(new SuspendedEvent(fContext, record));
		} else if (record.startsWith("=thread-group-started")) { //$NON-NLS-1$
			dispatch(new StartedEvent(fContext, record));
		}
	}

	/** Dispatches the exit of the target; called on the session executor when the session ends. */
	public void exited() {
		if (!fExited) {
			fExited = true;
			dispatch(new ExitedEvent(fContext, "session ended")); //$NON-NLS-1$
		}
	}

	private void dispatch(Object event) {
		getSession().dispatchEvent(event, new Hashtable<String, String>());
	}
}

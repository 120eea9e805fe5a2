/*
 * Stand-in for CDT's debug target of a DSF-GDB launch (the Debug view's model of the session): one target
 * with one thread, suspended and resumed through the session's run control; it follows the run control
 * events and ends the whole session (services, DsfSession, GDB, device) on terminate.
 */
package com.fenvavio.etmetb.stubs.launch;

import com.fenvavio.etmetb.stubs.StubsActivator;
import com.fenvavio.etmetb.stubs.device.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IResumedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl.ISuspendedDMEvent;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.service.GDBRunControl;
import org.eclipse.cdt.dsf.gdb.service.command.GDBControl;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.service.IDsfService;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugModelProvider;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;

/**
 * The debug target of a "Trace Target (GDB)" launch.
 */
public class TraceDebugTarget extends DebugElement implements IDebugTarget {

	/** The debug model of the stand-in targets. */
	public static final String MODEL_ID = "com.fenvavio.etmetb.stubs.debugModel"; //$NON-NLS-1$

	private final GdbLaunch fLaunch;
	private final DsfSession fSession;
	private final Device fDevice;
	private final GDBControl fControl;
	private final GDBRunControl fRunControl;
	private final String fName;
	private final List<IDsfService> fServices = new ArrayList<>();
	private final TraceThread fThread;
	private boolean fTerminated;

	TraceDebugTarget(GdbLaunch launch, DsfSession session, Device device, GDBControl control,
			GDBRunControl runControl, String name) {
		super(null);
		fLaunch = launch;
		fSession = session;
		fDevice = device;
		fControl = control;
		fRunControl = runControl;
		fName = name;
		fThread = new TraceThread(this);
	}

	/** Adds a service the session ends with (shut down before the run control and GDB). */
	void addService(IDsfService service) {
		fServices.add(service);
	}

	/** Called on the session executor once the target is in the launch: follows the run control events. */
	void started() {
		fSession.addServiceEventListener(this, null);
		fireCreationEvent();
		fThread.fireCreationEvent();
	}

	@DsfServiceEventHandler
	public void eventDispatched(IResumedDMEvent e) {
		fThread.fireResumeEvent(DebugEvent.CLIENT_REQUEST);
		fireResumeEvent(DebugEvent.CLIENT_REQUEST);
	}

	@DsfServiceEventHandler
	public void eventDispatched(ISuspendedDMEvent e) {
		fThread.fireSuspendEvent(DebugEvent.CLIENT_REQUEST);
		fireSuspendEvent(DebugEvent.CLIENT_REQUEST);
	}

	/**
	 * Ends the session on its executor: the exit event, the services' shutdown (the contributed ones, run
	 * control, GDB control, which stops GDB), the session's end, then the device.
	 */
	void shutdownSession() {
		fSession.getExecutor().execute(() -> {
			fSession.removeServiceEventListener(this);
			fRunControl.exited();
			List<IDsfService> services = new ArrayList<>(fServices);
			Collections.reverse(services);
			services.add(fRunControl);
			services.add(fControl);
			shutdownNext(services, 0);
		});
	}

	private void shutdownNext(final List<IDsfService> services, final int i) {
		if (i == services.size()) {
			DsfSession.endSession(fSession);
			fDevice.stop();
			fSession.getExecutor().shutdown();
			fTerminated = true;
			fThread.fireTerminateEvent();
			fireTerminateEvent();
			return;
		}
		services.get(i).shutdown(new RequestMonitor(fSession.getExecutor(), null) {
			@Override
			protected void handleCompleted() {
				if (!isSuccess()) {
					log(getStatus());
				}
				shutdownNext(services, i + 1);
			}
		});
	}

	static void log(IStatus status) {
		if (StubsActivator.getDefault() != null) {
			StubsActivator.getDefault().getLog().log(status);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter == IDMContext.class) {
			return (T) fRunControl.getExecutionContext();
		}
		if (adapter == IDebugModelProvider.class) {
			// Selected, the target turns on the debugging key bindings (F8 and the others).
			return (T) (IDebugModelProvider) () -> new String[] { MODEL_ID };
		}
		return super.getAdapter(adapter);
	}

	@Override
	public String getModelIdentifier() {
		return MODEL_ID;
	}

	@Override
	public IDebugTarget getDebugTarget() {
		return this;
	}

	@Override
	public ILaunch getLaunch() {
		return fLaunch;
	}

	@Override
	public String getName() {
		return fName + (isTerminated() ? "" : isSuspended() ? " (Suspended)" : " (Running)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public IProcess getProcess() {
		return null;
	}

	@Override
	public IThread[] getThreads() {
		return fTerminated ? new IThread[0] : new IThread[] { fThread };
	}

	@Override
	public boolean hasThreads() {
		return !fTerminated;
	}

	@Override
	public boolean supportsBreakpoint(IBreakpoint breakpoint) {
		return false;
	}

	@Override
	public boolean canTerminate() {
		return !fTerminated;
	}

	@Override
	public boolean isTerminated() {
		return fTerminated;
	}

	@Override
	public void terminate() {
		if (!fTerminated) {
			shutdownSession();
		}
	}

	@Override
	public boolean canResume() {
		return !fTerminated && fRunControl.isSuspended();
	}

	@Override
	public boolean canSuspend() {
		return !fTerminated && fRunControl.isRunning();
	}

	@Override
	public boolean isSuspended() {
		return !fTerminated && fRunControl.isSuspended();
	}

	@Override
	public void resume() {
		fSession.getExecutor().execute(() -> fRunControl.resume(fRunControl.getExecutionContext(), logOnFailure()));
	}

	@Override
	public void suspend() {
		fSession.getExecutor().execute(() -> fRunControl.suspend(fRunControl.getExecutionContext(), logOnFailure()));
	}

	private RequestMonitor logOnFailure() {
		return new RequestMonitor(fSession.getExecutor(), null) {
			@Override
			protected void handleCompleted() {
				if (!isSuccess()) {
					log(getStatus());
				}
			}
		};
	}

	@Override
	public void breakpointAdded(IBreakpoint breakpoint) {
	}

	@Override
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
	}

	@Override
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
	}

	@Override
	public boolean canDisconnect() {
		return false;
	}

	@Override
	public void disconnect() throws DebugException {
		throw new DebugException(new Status(IStatus.ERROR, StubsActivator.PLUGIN_ID, "Disconnect is not supported")); //$NON-NLS-1$
	}

	@Override
	public boolean isDisconnected() {
		return false;
	}

	@Override
	public boolean supportsStorageRetrieval() {
		return false;
	}

	@Override
	public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException {
		throw new DebugException(new Status(IStatus.ERROR, StubsActivator.PLUGIN_ID, "Memory blocks are not supported")); //$NON-NLS-1$
	}
}

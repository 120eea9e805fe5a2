/*
 * Stand-in for the thread of CDT's DSF-GDB debug model: the single thread of the stand-in debug target,
 * whose run state is the target's.
 */
package com.fenvavio.etmetb.stubs.launch;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugModelProvider;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;

/**
 * The target's one thread.
 */
public class TraceThread extends DebugElement implements IThread {

	private final TraceDebugTarget fTarget;

	TraceThread(TraceDebugTarget target) {
		super(target);
		fTarget = target;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter == IDMContext.class || adapter == IDebugModelProvider.class) {
			return fTarget.getAdapter(adapter);
		}
		return super.getAdapter(adapter);
	}

	@Override
	public String getModelIdentifier() {
		return TraceDebugTarget.MODEL_ID;
	}

	@Override
	public String getName() {
		return "Thread #1" + (isSuspended() ? " (Suspended)" : " (Running)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public IStackFrame[] getStackFrames() {
		return new IStackFrame[0];
	}

	@Override
	public boolean hasStackFrames() {
		return false;
	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public IStackFrame getTopStackFrame() {
		return null;
	}

	@Override
	public IBreakpoint[] getBreakpoints() {
		return new IBreakpoint[0];
	}

	@Override
	public boolean canResume() {
		return fTarget.canResume();
	}

	@Override
	public boolean canSuspend() {
		return fTarget.canSuspend();
	}

	@Override
	public boolean isSuspended() {
		return fTarget.isSuspended();
	}

	@Override
	public void resume() {
		fTarget.resume();
	}

	@Override
	public void suspend() {
		fTarget.suspend();
	}

	/**
	 * This thread never steps and has no stack frames: the step calls do nothing, where a
	 * GDB-backed thread steps and lists its frames.
	 */
	@Override
	public boolean canStepInto() {
		return false;
	}

	@Override
	public boolean canStepOver() {
		return false;
	}

	@Override
	public boolean canStepReturn() {
		return false;
	}

	@Override
	public boolean isStepping() {
		return false;
	}

	@Override
	public void stepInto() {
	}

	@Override
	public void stepOver() {
	}

	@Override
	public void stepReturn() {
	}

	@Override
	public boolean canTerminate() {
		return fTarget.canTerminate();
	}

	@Override
	public boolean isTerminated() {
		return fTarget.isTerminated();
	}

	@Override
	public void terminate() {
		fTarget.terminate();
	}
}

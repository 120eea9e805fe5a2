// Stand-in for CDT's ImmediateExecutor: an executor that runs each task at once on the calling
// thread. Declared as a DsfExecutor because the plug-in assigns it to one.
package org.eclipse.cdt.dsf.concurrent;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks inline. It has no thread and no queue, so it cannot delay a task (the schedule
 * methods throw) and it is never shut down. A task that throws is reported on the error stream,
 * so the thread that completed a request monitor is not disturbed by the monitor's handler.
 */
public class ImmediateExecutor extends AbstractExecutorService implements DsfExecutor {

	private static final ImmediateExecutor fInstance = new ImmediateExecutor();

	private ImmediateExecutor() {
	}

	public static DsfExecutor getInstance() {
		return fInstance;
	}

	@Override
	public void execute(Runnable command) {
		try {
			command.run();
		} catch (RuntimeException | Error e) {
			System.err.println("Uncaught exception in ImmediateExecutor"); //$NON-NLS-1$
			e.printStackTrace();
		}
	}

	/**
	 * Every task runs on its caller's thread, which is therefore always "the" executor thread.
	 */
	@Override
	public boolean isInExecutorThread() {
		// This always answers true in the stub. CDT's ImmediateExecutor is a plain Executor and
		// has neither this method nor the schedule and shutdown methods below.
		return true;
	}

	@Override
	public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
		throw new UnsupportedOperationException("ImmediateExecutor cannot delay a task"); //$NON-NLS-1$
	}

	@Override
	public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
		throw new UnsupportedOperationException("ImmediateExecutor cannot delay a task"); //$NON-NLS-1$
	}

	@Override
	public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
		throw new UnsupportedOperationException("ImmediateExecutor cannot delay a task"); //$NON-NLS-1$
	}

	@Override
	public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
		throw new UnsupportedOperationException("ImmediateExecutor cannot delay a task"); //$NON-NLS-1$
	}

	/** The shared instance is never shut down. */
	@Override
	public void shutdown() {
	}

	@Override
	public List<Runnable> shutdownNow() {
		return Collections.emptyList();
	}

	@Override
	public boolean isShutdown() {
		return false;
	}

	@Override
	public boolean isTerminated() {
		return false;
	}

	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit) {
		return false;
	}
}

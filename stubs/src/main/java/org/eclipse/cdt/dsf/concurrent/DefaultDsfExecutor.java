// Stand-in for CDT's DefaultDsfExecutor: a single-thread scheduled executor whose thread carries
// the given name.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * Runs every task on one daemon thread, in submission order. A task that throws is reported on
 * the error stream, and the executor goes on with the next task.
 */
public class DefaultDsfExecutor extends ScheduledThreadPoolExecutor implements DsfExecutor {

	/**
	 * Makes the single thread and remembers it for isInExecutorThread.
	 */
	private static class DsfThreadFactory implements ThreadFactory {
		private final String fName;
		private volatile Thread fThread;

		DsfThreadFactory(String name) {
			fName = name;
		}

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, fName);
			thread.setDaemon(true);
			fThread = thread;
			return thread;
		}
	}

	public DefaultDsfExecutor(String name) {
		super(1, new DsfThreadFactory(name));
	}

	@Override
	public boolean isInExecutorThread() {
		return Thread.currentThread() == ((DsfThreadFactory) getThreadFactory()).fThread;
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		// Tasks given to execute() are wrapped in a future, so their exceptions are looked up there.
		if (t == null && r instanceof Future<?> && ((Future<?>) r).isDone() && !((Future<?>) r).isCancelled()) {
			try {
				((Future<?>) r).get();
			} catch (ExecutionException e) {
				t = e.getCause();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// This stub prints the failure to the error stream, while CDT's DefaultDsfExecutor writes
		// uncaught task exceptions to the DSF plug-in's log.
		if (t != null) {
			System.err.println("Uncaught exception in executor " + ((DsfThreadFactory) getThreadFactory()).fName); //$NON-NLS-1$
			t.printStackTrace();
		}
	}
}

// Stand-in for CDT's Query: a task run on a DSF executor whose asynchronous result a caller on
// another thread can wait for as a Future.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.runtime.CoreException;

/**
 * Give the query to an executor; run() calls execute() with a monitor that completes the query.
 * A failed monitor makes get() throw an ExecutionException whose cause is a CoreException
 * holding the monitor's status. Calling get() on the thread that must run the query's request
 * blocks until the timeout.
 */
public abstract class Query<V> extends DsfRunnable implements Future<V> {

	private final CountDownLatch fFinished = new CountDownLatch(1);
	private boolean fStarted;
	private boolean fCancelled;
	private V fResult;
	private Throwable fException;

	/**
	 * Starts the request; rm must be completed with the result.
	 */
	protected abstract void execute(DataRequestMonitor<V> rm);

	@Override
	public void run() {
		synchronized (this) {
			if (fStarted || fCancelled) {
				return;
			}
			fStarted = true;
		}
		DataRequestMonitor<V> rm = new DataRequestMonitor<V>(ImmediateExecutor.getInstance(), null) {
			@Override
			protected void handleCompleted() {
				if (isSuccess()) {
					finish(getData(), null);
				} else {
					finish(null, new CoreException(getStatus()));
				}
			}
		};
		try {
			execute(rm);
		} catch (RuntimeException | Error e) {
			finish(null, e);
		}
	}

	private synchronized void finish(V result, Throwable exception) {
		if (fFinished.getCount() == 0) {
			return;
		}
		fResult = result;
		fException = exception;
		fFinished.countDown();
	}

	@Override
	public synchronized boolean cancel(boolean mayInterruptIfRunning) {
		if (fFinished.getCount() == 0) {
			return false;
		}
		fCancelled = true;
		fFinished.countDown();
		return true;
	}

	@Override
	public synchronized boolean isCancelled() {
		return fCancelled;
	}

	@Override
	public boolean isDone() {
		return fFinished.getCount() == 0;
	}

	@Override
	public V get() throws InterruptedException, ExecutionException {
		fFinished.await();
		return report();
	}

	@Override
	public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		if (!fFinished.await(timeout, unit)) {
			throw new TimeoutException();
		}
		return report();
	}

	private synchronized V report() throws ExecutionException {
		if (fCancelled) {
			throw new CancellationException();
		}
		if (fException != null) {
			throw new ExecutionException(fException.getMessage(), fException);
		}
		return fResult;
	}
}

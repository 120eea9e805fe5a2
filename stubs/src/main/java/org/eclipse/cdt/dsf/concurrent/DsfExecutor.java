// Stand-in for CDT's DsfExecutor: the scheduled executor a DSF session (or a helper such as the
// disassembly grabber) confines its state to.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.ScheduledExecutorService;

/**
 * A scheduled executor that can tell whether the calling thread is its own.
 */
public interface DsfExecutor extends ScheduledExecutorService {

	/**
	 * @return true when called from the thread that runs this executor's tasks
	 */
	boolean isInExecutorThread();
}

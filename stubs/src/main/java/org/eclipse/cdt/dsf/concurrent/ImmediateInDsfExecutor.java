// Stand-in for CDT's ImmediateInDsfExecutor: runs a task inline when already on the given DSF
// executor's thread, and submits it to that executor otherwise.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

public class ImmediateInDsfExecutor implements Executor {

	private final DsfExecutor fDsfExecutor;

	public ImmediateInDsfExecutor(DsfExecutor dsfExecutor) {
		fDsfExecutor = dsfExecutor;
	}

	@Override
	public void execute(Runnable command) {
		if (fDsfExecutor.isInExecutorThread()) {
			command.run();
		} else {
			fDsfExecutor.execute(command);
		}
	}
}

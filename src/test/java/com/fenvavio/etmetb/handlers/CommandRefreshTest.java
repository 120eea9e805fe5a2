/*
 * Checks that ConfigureEtmHandler and ContinuousHandler, asked from a worker thread to refresh the
 * continuous command, reach ICommandService.refreshElements on the display thread. refreshedOn
 * fakes the window and the service with proxies, and puts the window in the context of an
 * ExecutionEvent. It then runs the refresh in a forked ProgressMonitorDialog runnable and reports
 * the thread the service saw.
 */
package com.fenvavio.etmetb.handlers;

import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.function.Consumer;

import org.eclipse.core.commands.CommandManager;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.commands.ICommandService;
import org.junit.Assume;
import org.junit.Test;

/**
 * The Configure and Continuous handlers refresh the continuous command from their forked progress
 * runnables. Needs a display: run under Xvfb (xvfb-run -a mvn ...).
 */
public class CommandRefreshTest {

	private static final String CONTINUOUS = "com.fenvavio.etmetb.command.continiousRecord";

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
	}

	/** Runs refresh in a forked runnable and answers the thread the command service was called on. */
	private static Thread refreshedOn(Consumer<ExecutionEvent> refresh) throws Exception {
		// This is a one-element array because the lambda can only capture effectively final
		// locals. It stays null if refreshElements is never called, and then assertSame fails.
		Thread[] refreshedOn = new Thread[1];
		ICommandService service = proxy(ICommandService.class, (p, m, a) -> {
			if (m.getName().equals("refreshElements")) {
				refreshedOn[0] = Thread.currentThread();
			}
			return null;
		});
		IWorkbenchWindow window = proxy(IWorkbenchWindow.class, (p, m, a) -> m.getName().equals("getService") ? service : null);
		EvaluationContext context = new EvaluationContext(null, new Object());
		context.addVariable(ISources.ACTIVE_WORKBENCH_WINDOW_NAME, window);
		ExecutionEvent event = new ExecutionEvent(new CommandManager().getCommand(CONTINUOUS), Collections.emptyMap(), null, context);

		// With fork true the runnable runs on a worker thread, while run blocks and keeps
		// dispatching events on this thread, so work the handler hands to the display can finish
		// before run returns.
		new ProgressMonitorDialog(null).run(true, false, monitor -> refresh.accept(event));
		return refreshedOn[0];
	}

	@Test
	public void refreshFromTheForkedRunnablesRunsOnTheDisplayThread() throws Exception {
		Assume.assumeTrue("needs a display", System.getenv("DISPLAY") != null);
		// Display.getDefault creates the display on this test thread when none exists, so this is
		// the thread the refresh must reach.
		Thread displayThread = Display.getDefault().getThread();

		assertSame("configure", displayThread, refreshedOn(event -> new ConfigureEtmHandler().refreshCommand(event, CONTINUOUS)));
		assertSame("continuous", displayThread, refreshedOn(event -> new ContinuousHandler().refreshCommand(event)));
	}
}

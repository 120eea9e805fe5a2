package com.fenvavio.etmetb.handlers;

import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.commands.ICommandService;
import org.junit.Assume;
import org.junit.Test;

/** Needs a display: run under Xvfb (xvfb-run -a mvn ...). */
public class ConfigureEtmHandlerTest {

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
	}

	@Test
	public void refreshFromTheProgrammingRunnableRunsOnTheDisplayThread() throws Exception {
		Assume.assumeTrue("needs a display", System.getenv("DISPLAY") != null);
		Display display = Display.getDefault();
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
		ExecutionEvent event = new ExecutionEvent(null, Collections.emptyMap(), null, context);

		// the handler refreshes the continuous command from its forked programming runnable
		new ProgressMonitorDialog(null).run(true, false,
				monitor -> new ConfigureEtmHandler().refreshCommand(event, "com.fenvavio.etmetb.command.continiousRecord"));

		assertSame(display.getThread(), refreshedOn[0]);
	}
}

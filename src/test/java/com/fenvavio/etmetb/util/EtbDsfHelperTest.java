/*
 * Checks that EtbDsfHelper.getProjectFromSession gives null when the session's launch has a
 * configuration without a project name. It uses a real DSF session whose ILaunch adapter is a
 * proxy.
 */
package com.fenvavio.etmetb.util;

import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;

import org.eclipse.cdt.dsf.concurrent.DefaultDsfExecutor;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.junit.Test;

public class EtbDsfHelperTest {

	@Test
	public void launchConfigurationWithoutProjectNameGivesNoProject() throws Exception {
		// getAttribute answers with its default, as for a configuration without the attribute
		ILaunchConfiguration configuration = (ILaunchConfiguration) Proxy.newProxyInstance(ILaunchConfiguration.class.getClassLoader(),
				new Class<?>[] { ILaunchConfiguration.class }, (p, m, a) -> m.getName().equals("getAttribute") ? a[1] : null);
		ILaunch launch = (ILaunch) Proxy.newProxyInstance(ILaunch.class.getClassLoader(), new Class<?>[] { ILaunch.class },
				(p, m, a) -> m.getName().equals("getLaunchConfiguration") ? configuration : null);
		DefaultDsfExecutor executor = new DefaultDsfExecutor("test");
		DsfSession session = DsfSession.startSession(executor, "test");
		try {
			session.registerModelAdapter(ILaunch.class, launch);
			assertNull(EtbDsfHelper.getProjectFromSession(session));
		} finally {
			// Ending the session and shutting down the executor in finally keeps the session and
			// its executor thread from outliving a failed assertion.
			DsfSession.endSession(session);
			executor.shutdown();
		}
	}
}

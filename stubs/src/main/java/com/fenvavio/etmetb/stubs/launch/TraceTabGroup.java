/*
 * Stand-in for CDT's GDB launch tab group: the tab group of the stand-in launch type "Trace Target (GDB)",
 * the project and program tab plus the common tab.
 */
package com.fenvavio.etmetb.stubs.launch;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

/**
 * Tabs of a "Trace Target (GDB)" configuration.
 */
public class TraceTabGroup extends AbstractLaunchConfigurationTabGroup {

	@Override
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		// Only two tabs, where CDT's GDB tab group also has debugger, source and further tabs.
		setTabs(new ILaunchConfigurationTab[] { new TraceMainTab(), new CommonTab() });
	}
}

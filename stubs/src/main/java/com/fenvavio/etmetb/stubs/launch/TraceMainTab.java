/*
 * Stand-in for CDT's main launch tab: names the project and the program (an ARM ELF) of a
 * "Trace Target (GDB)" configuration, stored under CDT's attribute names.
 */
package com.fenvavio.etmetb.stubs.launch;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The project and program of the launch.
 */
public class TraceMainTab extends AbstractLaunchConfigurationTab {

	private Text fProjectText;
	private Text fProgramText;

	@Override
	public void createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout(2, false));
		fProjectText = addField(comp, "Project:");
		fProgramText = addField(comp, "Program (ELF, relative to the project or absolute):");
		setControl(comp);
	}

	private Text addField(Composite comp, String label) {
		new Label(comp, SWT.NONE).setText(label);
		Text text = new Text(comp, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		text.addModifyListener(e -> updateLaunchConfigurationDialog());
		return text;
	}

	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		configuration.setAttribute(TraceLaunchDelegate.ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
		configuration.setAttribute(TraceLaunchDelegate.ATTR_PROGRAM_NAME, ""); //$NON-NLS-1$
	}

	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		try {
			fProjectText.setText(configuration.getAttribute(TraceLaunchDelegate.ATTR_PROJECT_NAME, "")); //$NON-NLS-1$
			fProgramText.setText(configuration.getAttribute(TraceLaunchDelegate.ATTR_PROGRAM_NAME, "")); //$NON-NLS-1$
		} catch (CoreException e) {
			setErrorMessage(e.getMessage());
		}
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		configuration.setAttribute(TraceLaunchDelegate.ATTR_PROJECT_NAME, fProjectText.getText().trim());
		configuration.setAttribute(TraceLaunchDelegate.ATTR_PROGRAM_NAME, fProgramText.getText().trim());
	}

	@Override
	public boolean isValid(ILaunchConfiguration launchConfig) {
		setErrorMessage(null);
		String project = fProjectText.getText().trim();
		if (project.isEmpty() || fProgramText.getText().trim().isEmpty()) {
			setErrorMessage("Name the project and the program.");
			return false;
		}
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(project);
		if (!p.exists()) {
			setErrorMessage("No project " + project + " in the workspace.");
			return false;
		}
		// Only the project's existence is checked here. The program path is never looked up,
		// whereas CDT's main tab also reports a program file that does not exist.
		return true;
	}

	@Override
	public String getName() {
		return "Main";
	}
}

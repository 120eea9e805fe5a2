/*
 * Stand-in for the maker's target database (com.fenvavio.config): a project's target settings, kept
 * in the project preferences node "com.fenvavio.etmetb.target"
 * (<project>/.settings/com.fenvavio.etmetb.target.prefs).
 */
package com.fenvavio.config.database;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

public class TargetConfig {

	/** The project preferences node holding the target settings. */
	public static final String NODE = "com.fenvavio.etmetb.target"; //$NON-NLS-1$

	private final IEclipsePreferences fSettings;

	private TargetConfig(IEclipsePreferences settings) {
		fSettings = settings;
	}

	/**
	 * @return the target settings of the project, or null when there is no workspace, the project
	 *         is not in it (or closed) or has no target settings
	 */
	public static TargetConfig findTargetConfig(String projectName) {
		IProject project;
		try {
			project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		} catch (IllegalStateException e) {
			return null;
		}
		if (!project.isAccessible()) {
			return null;
		}
		IEclipsePreferences settings = new ProjectScope(project).getNode(NODE);
		try {
			if (settings.keys().length == 0) {
				return null;
			}
		} catch (BackingStoreException e) {
			return null;
		}
		return new TargetConfig(settings);
	}

	/**
	 * @return the silicon vendor (key "vendor"), or null when not set
	 */
	public String getVendor() {
		return fSettings.get("vendor", null); //$NON-NLS-1$
	}
}

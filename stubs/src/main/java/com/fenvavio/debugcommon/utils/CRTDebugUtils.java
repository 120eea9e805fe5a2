/*
 * Stand-in for the maker's CRTDebugUtils (com.fenvavio.debugcommon): the project and the program of a
 * launch, read from its launch configuration's CDT attributes.
 */
package com.fenvavio.debugcommon.utils;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

public final class CRTDebugUtils {

	/** CDT's launch attribute holding the project name (ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME). */
	private static final String ATTR_PROJECT_NAME = "org.eclipse.cdt.launch.PROJECT_ATTR"; //$NON-NLS-1$
	/** CDT's launch attribute holding the program path (ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME). */
	private static final String ATTR_PROGRAM_NAME = "org.eclipse.cdt.launch.PROGRAM_NAME"; //$NON-NLS-1$

	private CRTDebugUtils() {
	}

	/**
	 * @return the workspace project named by the launch configuration, or null when it names none
	 */
	public static IProject getProject(ILaunch launch) {
		String name = getAttribute(launch, ATTR_PROJECT_NAME);
		if (name == null || name.isEmpty()) {
			return null;
		}
		return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}

	/**
	 * @return the program path of the launch configuration, made absolute against the project's
	 *         location when relative; null when it names none
	 */
	public static String getProgramName(ILaunch launch) {
		String program = getAttribute(launch, ATTR_PROGRAM_NAME);
		if (program == null) {
			return null;
		}
		IPath path = new Path(program);
		IProject project = getProject(launch);
		if (!path.isAbsolute() && project != null && project.getLocation() != null) {
			path = project.getLocation().append(path);
		}
		return path.toOSString();
	}

	private static String getAttribute(ILaunch launch, String attribute) {
		ILaunchConfiguration configuration = launch.getLaunchConfiguration();
		if (configuration == null) {
			return null;
		}
		try {
			return configuration.getAttribute(attribute, (String) null);
		} catch (CoreException e) {
			return null;
		}
	}
}

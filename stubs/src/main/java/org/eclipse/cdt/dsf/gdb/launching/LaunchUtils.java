// Stand-in for CDT's LaunchUtils: finds the C project a launch configuration names.
package org.eclipse.cdt.dsf.gdb.launching;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class LaunchUtils {

	private LaunchUtils() {
	}

	/**
	 * @return the workspace project named by the configuration's project attribute, or null when
	 *         the attribute is empty or the project does not exist
	 */
	public static ICProject getCProject(ILaunchConfiguration configuration) throws CoreException {
		String name = configuration.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, (String) null);
		if (name == null || name.isEmpty()) {
			return null;
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (!project.exists()) {
			return null;
		}
		return CoreModel.getDefault().create(project);
	}
}

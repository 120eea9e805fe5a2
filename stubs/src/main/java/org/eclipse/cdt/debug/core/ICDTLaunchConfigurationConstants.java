// Stand-in for CDT's ICDTLaunchConfigurationConstants: the launch configuration attributes
// naming a C launch's project and program.
package org.eclipse.cdt.debug.core;

public interface ICDTLaunchConfigurationConstants {

	String CDT_LAUNCH_ID = "org.eclipse.cdt.launch"; //$NON-NLS-1$

	/** The name of the launch's workspace project. */
	String ATTR_PROJECT_NAME = CDT_LAUNCH_ID + ".PROJECT_ATTR"; //$NON-NLS-1$

	/** The program to debug, relative to the project or absolute. */
	String ATTR_PROGRAM_NAME = CDT_LAUNCH_ID + ".PROGRAM_NAME"; //$NON-NLS-1$
}

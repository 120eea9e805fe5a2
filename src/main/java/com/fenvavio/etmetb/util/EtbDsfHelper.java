/*
 * Maps a DSF debug session to the workspace project named in its launch configuration. It goes
 * from the session's ILaunch adapter to the CDT project-name attribute and then to the workspace
 * root.
 */
package com.fenvavio.etmetb.util;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

//------------------------------------------------------------------------------
public class EtbDsfHelper {
//------------------------------------------------------------------------------
  private EtbDsfHelper() {
    // Non-instantiable class
  }

  /**
   * Returns null if the launch configuration cannot be read or names no project.
   */
  public static IProject getProjectFromSession(DsfSession session) {
    // The session's model adapter supplies the launch that started the session.
    ILaunch launch = (ILaunch) session.getModelAdapter(ILaunch.class);

    ILaunchConfiguration lc = launch.getLaunchConfiguration();
    String projectName = null;
    try {
      // The null default makes a configuration without the project attribute return null, which
      // the next check turns into a null result.
      projectName = lc.getAttribute (ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, (String) null);
    } catch (CoreException e) {
      e.printStackTrace ();
      return null;
    }
    if (projectName == null) {
      return null;
    }
    // getProject returns a handle even for a name with no existing project, so the result may not
    // exist.
    return ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
  }

}

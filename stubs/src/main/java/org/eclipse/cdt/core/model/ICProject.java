// Stand-in for CDT's ICProject: a workspace project seen as a C project.
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IProject;

public interface ICProject {

	IProject getProject();
}

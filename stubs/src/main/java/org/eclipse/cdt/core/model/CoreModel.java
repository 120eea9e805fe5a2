// Stand-in for CDT's CoreModel: the C model over the workspace projects and their build settings.
package org.eclipse.cdt.core.model;

import org.eclipse.cdt.core.settings.model.ICBuildSetting;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * Every workspace project counts as a C project. A project has one build configuration, which
 * builds in the project's folder.
 */
public class CoreModel {

	private static final CoreModel fgDefault = new CoreModel();

	/** A workspace project as a C project; equal when the projects are. */
	private static class CProject implements ICProject {
		private final IProject fProject;

		CProject(IProject project) {
			fProject = project;
		}

		@Override
		public IProject getProject() {
			return fProject;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof CProject && ((CProject) obj).fProject.equals(fProject);
		}

		@Override
		public int hashCode() {
			return fProject.hashCode();
		}

		@Override
		public String toString() {
			return fProject.getName();
		}
	}

	/** The settings of a project: its single configuration, building in the project location. */
	private static class ProjectDescription implements ICProjectDescription, ICConfigurationDescription, ICBuildSetting {
		private final IProject fProject;

		ProjectDescription(IProject project) {
			fProject = project;
		}

		@Override
		public ICConfigurationDescription getActiveConfiguration() {
			return this;
		}

		@Override
		public ICBuildSetting getBuildSetting() {
			return this;
		}

		@Override
		public IPath getBuilderCWD() {
			// The project's own location, where CDT gives the configuration's build directory,
			// often a subfolder such as Debug.
			return fProject.getLocation();
		}
	}

	private CoreModel() {
	}

	public static CoreModel getDefault() {
		return fgDefault;
	}

	/**
	 * @return the project as a C project, or null for null
	 */
	public ICProject create(IProject project) {
		return project == null ? null : new CProject(project);
	}

	public ICProjectDescription getProjectDescription(IProject project) {
		// Never null in this stub, where CDT gives null for a project without CDT settings.
		return new ProjectDescription(project);
	}
}

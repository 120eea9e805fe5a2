// Stand-in for CDT's ICProjectDescription: the build settings of a C project.
package org.eclipse.cdt.core.settings.model;

public interface ICProjectDescription {

	ICConfigurationDescription getActiveConfiguration();
}

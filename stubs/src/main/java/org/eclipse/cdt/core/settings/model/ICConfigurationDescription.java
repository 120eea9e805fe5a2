// Stand-in for CDT's ICConfigurationDescription: one build configuration of a C project.
package org.eclipse.cdt.core.settings.model;

public interface ICConfigurationDescription {

	ICBuildSetting getBuildSetting();
}

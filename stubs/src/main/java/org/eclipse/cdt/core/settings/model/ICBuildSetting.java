// Stand-in for CDT's ICBuildSetting: the builder settings of a build configuration.
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.runtime.IPath;

public interface ICBuildSetting {

	/**
	 * @return the folder the builder runs in
	 */
	IPath getBuilderCWD();
}

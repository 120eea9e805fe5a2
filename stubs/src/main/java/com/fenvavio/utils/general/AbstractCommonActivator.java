/*
 * Stand-in for the maker's common activator (com.fenvavio.utils): the base class of the plug-in's
 * Activator, with its tracing, error reporting and image registry helpers.
 */
package com.fenvavio.utils.general;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * An AbstractUIPlugin that traces and reports for its own bundle and serves its image registry.
 */
public abstract class AbstractCommonActivator extends AbstractUIPlugin {

	/**
	 * Writes a trace line for this plug-in (see Reporter.trace).
	 */
	public void trace(String message) {
		Reporter.trace(getPluginID(), message);
	}

	/**
	 * Writes an error for this plug-in to the Eclipse log.
	 */
	public void reportError(String message) {
		getLog().log(new Status(IStatus.ERROR, getPluginID(), message));
	}

	/**
	 * @return the bundle's symbolic name
	 */
	public String getPluginID() {
		return getBundle().getSymbolicName();
	}

	/**
	 * @return the registry's image for name, declaring it from icons/ when the registry lacks it;
	 *         null when there is no such icon
	 */
	public Image getImage(String name) {
		Image image = getImageRegistry().get(name);
		if (image == null && declareImage(name) != null) {
			image = getImageRegistry().get(name);
		}
		return image;
	}

	/**
	 * Loads icons/&lt;name&gt;.gif from the bundle and registers it under name.
	 *
	 * @return its descriptor, or null when the bundle has no such icon
	 */
	public ImageDescriptor declareImage(String name) {
		URL url = FileLocator.find(getBundle(), new Path("icons/" + name + ".gif"), null);
		if (url == null) {
			return null;
		}
		ImageDescriptor descriptor = ImageDescriptor.createFromURL(url);
		getImageRegistry().put(name, descriptor);
		return descriptor;
	}
}

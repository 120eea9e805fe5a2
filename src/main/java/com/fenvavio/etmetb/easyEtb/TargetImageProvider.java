/*
 * Supplies editor ruler images for trigger markers: for a marker annotation whose marker has the
 * trigger type, it reads the marker's trigger type attribute and returns the image the plug-in
 * activator gives for that string. Other annotations give null, as do both descriptor methods.
 */
package com.fenvavio.etmetb.easyEtb;

import com.fenvavio.etmetb.Activator;
import com.fenvavio.etmetb.manager.EtmEtbManager;
import com.fenvavio.utils.general.Reporter;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.texteditor.IAnnotationImageProvider;
import org.eclipse.ui.texteditor.MarkerAnnotation;

public class TargetImageProvider implements IAnnotationImageProvider {


    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.texteditor.IAnnotationImageProvider#getManagedImage(org.eclipse.jface.text.source.Annotation)
     */
    public Image getManagedImage(Annotation annotation) {
        if (annotation instanceof MarkerAnnotation) {
            IMarker marker = ((MarkerAnnotation) annotation).getMarker();
            try {
                //first check the type (careful with "null" types)
                if (marker != null && "com.etmetb.marker.trigger".equals(marker.getType())) { //$NON-NLS-1$
                    // A marker without the type attribute falls back to the text of
                    // TriggerTypes.TRIGGER, so every trigger marker still yields an image key; the
                    // stored value is the type string AddTriggerAction writes.
                    String typeString = marker.getAttribute("com.etmetb.marker.trigger.type", EtmEtbManager.TriggerTypes.TRIGGER.toString()); //$NON-NLS-1$
                    return Activator.getDefault().getImage(typeString);
                }
            } catch (CoreException e) {
                //error getting marker, give up
                Reporter.log("com.fenvavio.etmetb", "Failed to get image for marker.", e); //$NON-NLS-1$ //$NON-NLS-2$
                // Only getType can throw here; the failure is logged and the annotation shows no
                // image.
                return null;
            }
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.texteditor.IAnnotationImageProvider#getImageDescriptorId(org.eclipse.jface.text.source.Annotation)
     */
    public String getImageDescriptorId(Annotation annotation) {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.texteditor.IAnnotationImageProvider#getImageDescriptor(java.lang.String)
     */
    public ImageDescriptor getImageDescriptor(String imageDescritporId) {
        return null;
    }

}

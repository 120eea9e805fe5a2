/*
 * Ruler action that places a trigger marker on the line last clicked in a file-backed text editor,
 * storing the chosen trigger type as a marker attribute that TargetImageProvider reads to pick the
 * image.
 */
package com.fenvavio.etmetb.easyEtb.actions;

import com.fenvavio.etmetb.manager.EtmEtbManager;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

public class AddTriggerAction extends Action {

    private IWorkbenchPart fPart;
    private IVerticalRulerInfo fRulerInfo;
    /**
     * Written into the marker as its toString text, which the image lookup then uses as its key.
     */
    private EtmEtbManager.TriggerTypes fType;

    
    public AddTriggerAction(IWorkbenchPart part, IVerticalRulerInfo rulerInfo, EtmEtbManager.TriggerTypes type) {
        super("Record to Trigger"); //$NON-NLS-1$
        fPart = part;
        fRulerInfo = rulerInfo;
        fType = type;
    }
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.action.Action#run()
     */
    @Override
    public void run() {
        int lineNumber = fRulerInfo.getLineOfLastMouseButtonActivity();
        // A negative line means the ruler recorded no click, so no marker is made.
        if (lineNumber < 0) {
            return;
        }
        IResource res = null;
        if (fPart instanceof ITextEditor) {
            IEditorInput editorInput = ((ITextEditor)fPart).getEditorInput();
            if (editorInput instanceof FileEditorInput) {
                res = ((FileEditorInput)editorInput).getFile();
            }
        }
        // Only editors whose input is a FileEditorInput give a workspace file to hold a marker;
        // other parts end here silently.
        if (res == null) {
            //no resource to add marker to, so don't continue
            return;
        }
        try {
            IMarker marker = res.createMarker("com.etmetb.marker.trigger"); //$NON-NLS-1$
            // The ruler's line is 0-based, LINE_NUMBER is 1-based.
            marker.setAttribute(IMarker.LINE_NUMBER, lineNumber + 1);
            marker.setAttribute("com.etmetb.marker.trigger.type", fType.toString()); //$NON-NLS-1$
        } catch (CoreException e) {
            // If an attribute write fails after createMarker, the marker stays without that
            // attribute; a missing type then shows as TRIGGER.
            e.printStackTrace();
        }
        
    }
}

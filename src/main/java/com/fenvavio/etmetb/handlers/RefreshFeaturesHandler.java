/*
 * Reads the trace buffer features from the target of the current debug session while a progress
 * dialog is shown. The command acts only when the active part is the trace view and the licence
 * check passes. The dialog's runnable then finds the debug context, builds a RAM accessor for it
 * and asks the view's project details to fetch the features from the target. Failures are shown in
 * a message box and logged, and the command always returns null.
 */
package com.fenvavio.etmetb.handlers;

import com.fenvavio.etmetb.Activator;
import com.fenvavio.etmetb.capture.GdbRamAccess;
import com.fenvavio.etmetb.capture.GdbRamFactory;
import com.fenvavio.etmetb.manager.EtbProjectDetails;
import com.fenvavio.etmetb.views.EtbView;
import com.fenvavio.utils.general.Reporter;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * The handler to refresh to get the current mtb features from the target
 */
public class RefreshFeaturesHandler extends AbstractHandler {

    /**
     * The constructor.
     */
    public RefreshFeaturesHandler()
    {
    }

    /**
     * The command has been executed.
     * @param event the object giving information about the command being executed
     * @return the result of executing the command. Must be<code>null</code>
     * @throws ExecutionException If an exception occurred during execution
     */
    public Object execute(ExecutionEvent event) throws ExecutionException {

        Shell parentShell = Display.getDefault().getActiveShell();
        ProgressMonitorDialog pmd = new ProgressMonitorDialog(parentShell);
        // Declared final so that the anonymous runnable below can read it.
        final IWorkbenchPart part = HandlerUtil.getActivePart(event);
        if ((part instanceof EtbView) == false) {
            return null;
        }
        // The licence check comes after the part check, so a command issued from any other part
        // returns quietly with no message.
        if (Activator.licenced() == false) {
            Reporter.showMessageBox("Instruction Trace","Not covered by licence", 2);
            return null;
        }
        try{
            // With fork set to true the runnable runs off the UI thread, and with cancelable set
            // to false the dialog offers no cancel button; run returns only when the runnable has
            // finished.
            pmd.run(true, false, new IRunnableWithProgress(){
                @SuppressWarnings("synthetic-access")
                public void run(IProgressMonitor monitor) {
                    monitor.beginTask("Discovering target features", 2000);
                    IAdaptable adaptable = DebugUITools.getDebugContext();
                    // Without a debug context there is no session to read from, so the task ends
                    // before any target access.
                    if (adaptable == null) {
                        Reporter.showMessageBox("Configure Instruction Trace", "Unable to find debug session.", 2);
                        monitor.done();
                        return;
                    }
                    monitor.worked(1000);

                    GdbRamAccess ram = GdbRamFactory.getGdbRam(adaptable);
                    EtbProjectDetails etbDetails;
                    try {
                        // Any exception while getting the details or reading the features ends the
                        // task with a message and a log entry, and so does the null pointer error
                        // raised when the view returns no details.
                        etbDetails = ((EtbView)part).getProjectDetailsFromEtbService();
                        etbDetails.getFeatures(ram, true);
                    } catch (Exception e1) {
                        Reporter.showMessageBox("Configure Instruction Trace", "Unable to read trace buffer features: " + e1.getMessage(), 2);
                        Reporter.log(e1);
                        monitor.done();
                        return;
                    }
                    monitor.worked(2000);
                    monitor.done();
                    return;
                }
            });
        }
        catch (InvocationTargetException e) {
            // Exceptions that escape the runnable, and an interrupted wait, are only logged, so
            // the user sees no message for them.
            Reporter.log(e);
        }
        catch (InterruptedException e) {
            Reporter.log(e);
        }
        return null;
    }
}

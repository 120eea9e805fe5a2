/*
 * Lets the user edit and apply the instruction trace configuration of the target behind the active
 * EtbView. A first forked progress task reads the live configuration and the memory access into
 * one-element arrays shared with the UI thread. After a target licence check, a ConfigDialog for
 * that configuration is shown. A second forked task then programs the edited configuration through
 * the same memory access. After programming, continuous recording is marked off and the
 * continuous-record command is told to redraw its elements.
 */
package com.fenvavio.etmetb.handlers;

import com.fenvavio.etmetb.Activator;
import com.fenvavio.etmetb.capture.IRam;
import com.fenvavio.etmetb.configure.TraceConfigurer;
import com.fenvavio.etmetb.dialog.ConfigDialog;
import com.fenvavio.etmetb.dialog.ConfigDialogFactory;
import com.fenvavio.etmetb.views.EtbView;
import com.fenvavio.utils.general.Reporter;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.HandlerUtil;

public class ConfigureEtmHandler extends AbstractHandler
{
    /**
     * Returns null on every path; each failure is either shown to the user or logged before
     * returning.
     */
    public Object execute(final ExecutionEvent event) throws ExecutionException
    {
        final Shell shell                         = Display.getDefault().getActiveShell();
        // One-element arrays let the anonymous runnables, which can only capture final locals,
        // hand results back to this method.
        final TraceConfigurer[] config            = new TraceConfigurer[1];
        final IRam[] memAccess                    = new IRam[1];

        ProgressMonitorDialog progressDialog      = new ProgressMonitorDialog(shell);
        final IWorkbenchPart part                 = HandlerUtil.getActivePart(event);

        if(!(part instanceof EtbView))
        {
            return null;
        }

        if(!Activator.licenced())
        {
            Reporter.showMessageBox("Trace Buffer Capture", "Not covered by licence", 2);
            return null;
        }

        try
        {
            // Blocks until the helper finishes, so config[0] is set or still null afterwards.
            progressDialog.run(true, false, new IRunnableWithProgress()
            {
                public void run(IProgressMonitor monitor)
                {
                    // The helper also stores the memory access in memAccess[0], which is reused
                    // later to program the target.
                    config[0] = ConfigureEtmHelper.getLiveConfigureETM((EtbView)part, monitor, memAccess);
                }
            } );
        }
        catch (InvocationTargetException e)
        {
            Reporter.log(e);
            return null;
        }
        catch (InterruptedException e)
        {
            Reporter.log(e);
            return null;
        }

        // Null means the helper has already shown why the configuration could not be read.
        if(config[0] == null)
        {
            return null;
        }

        // Second, target-specific licence check using the features the helper read from the
        // target.
        if(!Activator.licenced(config[0].getFeatures().getTarget()))
        {
            Reporter.showMessageBox("Trace Buffer Capture", "Not covered by licence", 2);
            return null;
        }

        ConfigDialog dialog = ConfigDialogFactory.getConfigDialog(Display.getDefault().getActiveShell(),
                                                                  "Configure Instruction Trace",
                                                                  "Enter the configuration for the instruction trace",
                                                                  config[0]);

        // The factory returns null when it has no dialog for this configuration's target.
        if(dialog == null)
        {
            Reporter.showMessageBox("Configure Instruction Trace", "Target not fully supported - not settings dialog available", 2 );
            return null;
        }

        if(dialog.open() == Window.CANCEL)
        {
            return null;
        }

        // From here on config[0] holds the configuration returned by the dialog, and that is what
        // gets programmed.
        config[0] = dialog.getConfig();

        IRunnableWithProgress runnable = new IRunnableWithProgress()
        {
            public void run(IProgressMonitor monitor)
            {
                // All 10 units are reported at once, on the success path and on the failure path
                // alike.
                monitor.beginTask("Programming instruction trace configuration ...", 10);

                try
                {
                    Reporter.trace("com.fenvavio.etmetb", "\n\n\nStarted programming.");
                    // Uses the memory access the first task stored in memAccess[0].
                    config[0].program(memAccess[0]);
                    Reporter.trace("com.fenvavio.etmetb", "Finished programming.");
                    // Programming clears the continuous flag, which ContinuousHandler reads to set
                    // its checkbox, so that command's elements are redrawn next.
                    config[0].getDetails().getState().setContinuous(false);
                    refreshCommand(event, "com.fenvavio.etmetb.command.continiousRecord");
                }
                catch (Exception e)
                {
                    // The exception message is shown and logged, and the monitor is still
                    // completed before returning.
                    Reporter.showMessageBox("Configure Instruction Trace", "Unable to apply configuration: " + e.getMessage(), 2 );
                    Reporter.log(e);
                    monitor.worked(10);
                    monitor.done();
                    return;
                }

                monitor.worked(10);
                monitor.done();
            }
        };

        try
        {
            progressDialog.run(true, false, runnable);
        }
        catch (InvocationTargetException e)
        {
            Reporter.log(e);
            return null;
        }
        catch (InterruptedException e)
        {
            Reporter.log(e);
            return null;
        }

        return null;
    }

    /**
     * Asks the command service to redraw UI elements for commandId, on the display thread because
     * the programming runnable calls this from its forked thread. If no workbench window is
     * available, the failure is only logged.
     */
    protected void refreshCommand(ExecutionEvent event, String commandId)
    {
        Display.getDefault().syncExec( new Runnable() { public void run()
        {
            try
            {
                ICommandService service = HandlerUtil.getActiveWorkbenchWindowChecked(event).getService(ICommandService.class);
                service.refreshElements(commandId, null);
            }
            catch(ExecutionException e)
            {
                Reporter.log("exception when trying to refresh the cts command: " + e.getMessage());
            }
        }} );
    }
}

/*
 * Toggles continuous recording of instruction trace from a checkbox-style command. execute chooses
 * an action from the continuous flag in the EtbView's project details, not from the toggle state.
 * When the flag is off it configures the target for continuous recording; when it is on it
 * disables trace. Each action runs in a forked progress task that reads the live configuration
 * through ConfigureEtmHelper. The toggle state changes only after the target call succeeds.
 * Redraws then go through the command service, and updateElement re-reads the flag to set the
 * checkbox.
 */
package com.fenvavio.etmetb.handlers;

import com.fenvavio.etmetb.Activator;
import com.fenvavio.etmetb.configure.TraceConfigurer;
import com.fenvavio.etmetb.manager.EtbProjectDetails;
import com.fenvavio.etmetb.service.EtbService;
import com.fenvavio.etmetb.views.EtbView;
import com.fenvavio.utils.general.Reporter;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.State;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.menus.UIElement;

/**
 * This class handles the clicking of the continuous record checkbox in the ETM/ETB View.
 * In order to make the UI work we also implement updateElement so we can highlight the
 * button correctly.
 */
public class ContinuousHandler extends AbstractHandler implements IElementUpdater
{
    /**
     * The action runs synchronously and null is always returned. A command without the standard
     * toggleState state does nothing. etbView is null when the active part is not an EtbView, and
     * it is passed on as is.
     */
    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException
    {
        EtbView etbView              = ConfigureEtmHelper.getEtbViewFromEvent(event);
        State state                  = event.getCommand().getState("org.eclipse.ui.commands.toggleState");

        if(state == null )
        {
            return null;
        }

        // Example: a flag of false (also the result for a null view) leads to configuring
        // continuous recording; true leads to disabling trace.
        if(getCtsStateFromEtbView(etbView) == false)
        {
            doConfigurationDialog(event, etbView, state);
        }
        else
        {
            doDisableTrace(event, etbView, state);
        }

        return null;
    }

    /**
     * Checks the general licence, then in a forked task reads the live configuration, checks the
     * target licence and calls configureContinuous. The toggle state is set to true only when that
     * call returns true; null is always returned.
     */
    protected Object doConfigurationDialog(final ExecutionEvent event, final EtbView etbView, final State state)
    {
        final Shell shell                         = Display.getDefault().getActiveShell();
        ProgressMonitorDialog progressDialog      = new ProgressMonitorDialog(shell);

        if(!Activator.licenced())
        {
            Reporter.showMessageBox("Trace Buffer Capture", "Not covered by licence", 2 );
            // Redraws even though nothing changed, so the checkbox is set again from the unchanged
            // flag.
            refreshCommand(event);
            return null;
        }

        try
        {
            progressDialog.run(true, false, new IRunnableWithProgress()
            {
                public void run(IProgressMonitor monitor)
                {
                    // 3000 units in total, of which 1000 are handed to the helper's sub-monitor.
                    monitor.beginTask("Configuring target for continuous recording instruction trace ...", 1000*3);

                    // Null out-parameter, since this path needs no memory access after the helper
                    // returns.
                    TraceConfigurer config = ConfigureEtmHelper.getLiveConfigureETM(etbView, new SubProgressMonitor(monitor, 1000), null);
                    if(config == null)
                    {
                        monitor.done();
                        refreshCommand(event);
                        return;
                    }

                    // Target-specific licence check using features read from the live target.
                    if(!Activator.licenced(config.getFeatures().getTarget()))
                    {
                        Reporter.showMessageBox("Instruction Trace", "Not covered by licence", 2 );
                        monitor.done();
                        refreshCommand(event);
                        return;
                    }

                    boolean result = false;
                    try
                    {
                        result = config.configureContinuous();
                    }
                    catch (Exception e)
                    {
                        // The exception message is shown and logged, and the checkbox is redrawn
                        // before returning.
                        Reporter.showMessageBox("Configure Instruction Trace", "Unable to apply configuration: " + e.getMessage(), 2 );
                        Reporter.log(e);
                        monitor.worked(10);
                        monitor.done();
                        refreshCommand(event);
                        return;
                    }

                    // A false result ends with no message box, unlike the disable path.
                    if(result == false)
                    {
                        monitor.done();
                        refreshCommand(event);
                        return;
                    }

                    // if we get this far we have succeeded
                    state.setValue(true);

                    // Runs after the toggle state changed; updateElement then sets the checkbox
                    // from the project details flag.
                    refreshCommand(event);
                    monitor.done();
                }
            } );
        }
        catch (InvocationTargetException e)
        {
            // Exceptions escaping the forked runnable arrive wrapped here; they are only logged,
            // and the checkbox is redrawn.
            Reporter.log(e);
            refreshCommand(event);
            return null;
        }
        catch (InterruptedException e)
        {
            Reporter.log(e);
            refreshCommand(event);
            return null;
        }

        return null;
    }

    /**
     * Mirrors doConfigurationDialog but calls disableTrace and sets the toggle state to false on
     * success. The initial licence failure here returns without a redraw.
     */
    protected Object doDisableTrace(final ExecutionEvent event, final EtbView etbView, final State state)
    {
        final Shell shell                         = Display.getDefault().getActiveShell();
        ProgressMonitorDialog progressDialog      = new ProgressMonitorDialog(shell);

        if(!Activator.licenced())
        {
            Reporter.showMessageBox("Instruction Trace", "Not covered by licence", 2 );
            return null;
        }

        try
        {
            progressDialog.run(true, false, new IRunnableWithProgress()
            {
                public void run(IProgressMonitor monitor)
                {
                    monitor.beginTask("Disabling instruction trace on target ...", 1000*3);

                    TraceConfigurer config = ConfigureEtmHelper.getLiveConfigureETM(etbView, new SubProgressMonitor(monitor, 1000), null);
                    if(config == null)
                    {
                        monitor.done();
                        refreshCommand(event);
                        return;
                    }

                    if(!Activator.licenced(config.getFeatures().getTarget()))
                    {
                        Reporter.showMessageBox("Instruction Trace", "Not covered by licence", 2 );
                        monitor.done();
                        refreshCommand(event);
                        return;
                    }

                    boolean result = false;

                    try
                    {
                        result = config.disableTrace();
                    }
                    catch (Exception e)
                    {
                        Reporter.showMessageBox("Configure Instruction Trace", "Unable to apply configuration: " + e.getMessage(), 2 );
                        Reporter.log(e);
                        monitor.worked(10);
                        monitor.done();
                        refreshCommand(event);
                        return;
                    }

                    // Unlike the configure path, a false result here is reported to the user.
                    if(result == false)
                    {
                        Reporter.showMessageBox("Instruction Trace", "Failed to configure trace", 2 );
                        monitor.done();
                        refreshCommand(event);
                        return;
                    }

                    // Progress is advanced only on success.
                    monitor.worked(10);

                    // if we get this far we have succeeded
                    state.setValue(false);

                    refreshCommand(event);
                    monitor.done();
                }
            } );
        }
        catch (InvocationTargetException e)
        {
            // Same handling as the configure path: log and redraw.
            Reporter.log(e);
            refreshCommand(event);
            return null;
        }
        catch (InterruptedException e)
        {
            Reporter.log(e);
            refreshCommand(event);
            return null;
        }
        return null;
    }

    /**
     * Redraws the UI elements of this handler's own command, on the display thread because the
     * forked progress runnables call this from their own thread.
     */
    protected void refreshCommand(ExecutionEvent event)
    {
        Display.getDefault().syncExec( new Runnable() { public void run()
        {
            try
            {
                ICommandService service = HandlerUtil.getActiveWorkbenchWindowChecked(event).getService(ICommandService.class);
                service.refreshElements(event.getCommand().getId(), null);
            }
            catch(ExecutionException e)
            {
                Reporter.log("exception when trying to refresh the cts command: " + e.getMessage());
            }
        }} );
    }

    /**
     * Called by the command service when the command's elements are redrawn; the checkbox mirrors
     * the EtbView's continuous flag. The raw Map requires the unchecked suppression.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void updateElement(UIElement element, Map parameters)
    {
        element.setChecked(getCtsState(parameters));
    }

    /**
     * Looks for the parameter keyed by the IWorkbenchWindow class name and takes its active page.
     * The first EtbView reference whose part already exists decides; getPart(false) does not
     * create missing parts, so those are skipped. Returns false when no window or view is found.
     */
    @SuppressWarnings("unchecked")
    protected boolean getCtsState(Map parameters)
    {
        for(Object key : parameters.keySet())
        {
            if(IWorkbenchWindow.class.getName().equals(key))
            {
                IWorkbenchWindow workbenchWindow = (IWorkbenchWindow) parameters.get(key);
                IViewReference[] refs = workbenchWindow.getActivePage().getViewReferences();

                for(IViewReference ref : refs)
                {
                    if(ref.getPart(false) instanceof EtbView)
                    {
                        return getCtsStateFromEtbView((EtbView) ref.getPart(false));
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Returns false when the view, its EtbService or the project details are null; otherwise
     * returns the state's continuous flag.
     */
    protected boolean getCtsStateFromEtbView(EtbView view)
    {
        if(view == null)
        {
            return false;
        }
        
        EtbService etbService = view.getEtbService();
        if(etbService != null)
        {
            EtbProjectDetails etbDetails = etbService.getEtbDetails();
            if(etbDetails != null)
            {
                return etbDetails.getState().getContinuous();
            }
        }
        return false;
    }
}

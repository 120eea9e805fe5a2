/*
 * Shared helpers for the trace handlers. One reads the trace configuration from the live target of
 * the current debug session; the other extracts the EtbView from a command event.
 * getLiveConfigureETM reports every failure to the user itself and returns null, so callers only
 * need a null check.
 */
package com.fenvavio.etmetb.handlers;

import com.fenvavio.etmetb.capture.GdbRamAccess;
import com.fenvavio.etmetb.capture.GdbRamFactory;
import com.fenvavio.etmetb.capture.IRam;
import com.fenvavio.etmetb.configure.TraceConfigurer;
import com.fenvavio.etmetb.configure.TraceConfigurerFactory;
import com.fenvavio.etmetb.manager.EtbProjectDetails;
import com.fenvavio.etmetb.views.EtbView;
import com.fenvavio.utils.general.Reporter;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class ConfigureEtmHelper
{
    private ConfigureEtmHelper()
    {

    }

    /**
     * Progress runs as 40 units in four steps of 10. memAccess is an optional out-parameter,
     * filled only when it is non-null and non-empty; ContinuousHandler passes null.
     */
    public static TraceConfigurer getLiveConfigureETM(EtbView view, IProgressMonitor monitor, IRam[] memAccess)
    {
        monitor.beginTask("Obtaining current configuration ...", 40);

        IAdaptable debugContext = DebugUITools.getDebugContext();
        // Without a debug session no memory access is opened at all.
        if ( debugContext == null )
        {
            Reporter.showMessageBox("Configure Instruction Trace", "Unable to find debug session." , 2 );
            monitor.done();
            return null;
        }

        monitor.worked(10);

        GdbRamAccess ram = GdbRamFactory.getGdbRam(debugContext);
        // Stored before the later steps, so the array holds the memory access even when those
        // steps fail and null is returned.
        if(memAccess != null && memAccess.length > 0)
        {
            memAccess[0]=ram;
        }

        EtbProjectDetails projectDetails = null;

        monitor.worked(10);
        try
        {
            // Inside the try, so a null returned here makes the feature read throw, and that
            // surfaces as the same "Unable to read target features" message.
            projectDetails = view.getProjectDetailsFromEtbService();
            // read the target features through the live memory access
            projectDetails.getFeatures(ram, false);
        }
        catch (Exception e)
        {
            Reporter.showMessageBox("Configure Instruction Trace","Unable to read target features: " + e.getMessage(), 2 );
            Reporter.log(e);
            monitor.done();
            return null;
        }

        monitor.worked(10);

        TraceConfigurer config = null;
        try
        {
            // The factory receives project details whose features were just read from the live
            // target.
            config  = TraceConfigurerFactory.getTraceConfig(projectDetails, ram);
        }
        catch (Exception e)
        {
            Reporter.showMessageBox("Configure Instruction Trace","Unable to get instruction trace configuration: " + e.getMessage(), 2 );
            Reporter.log(e);
            monitor.done();
            return null;
        }

        monitor.worked(10);
        monitor.done();
        return config;
    }

    /**
     * Returns null when the active part is missing or is not an EtbView.
     */
    public static EtbView getEtbViewFromEvent(final ExecutionEvent event)
    {
        IWorkbenchPart part                    = HandlerUtil.getActivePart(event);
        if(!(part instanceof EtbView))
        {
            return null;
        }
        return (EtbView)part;
    }
}

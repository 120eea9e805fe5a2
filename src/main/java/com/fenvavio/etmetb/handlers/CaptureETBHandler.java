/*
 * Captures the trace buffer for the active EtbView and stores the decoded result in the view's
 * project details. After the licence check it forks a progress task. The task opens GDB memory
 * access for the current debug context and reads the buffer through CaptureEtbFactory. It then
 * decompresses the data and passes the DecompressedData to the project details on the display
 * thread. The 2000 progress units split as 1000 for capture and 1000 for decompression. Phase
 * timings are traced at the end.
 */
package com.fenvavio.etmetb.handlers;

import com.fenvavio.etmetb.Activator;
import com.fenvavio.etmetb.capture.CaptureETB;
import com.fenvavio.etmetb.capture.CaptureEtbFactory;
import com.fenvavio.etmetb.capture.GdbRamAccess;
import com.fenvavio.etmetb.capture.GdbRamFactory;
import com.fenvavio.etmetb.capture.IRam;
import com.fenvavio.etmetb.decompress.Decompressor;
import com.fenvavio.etmetb.decompress.DecompressorFactory;
import com.fenvavio.etmetb.decompress.State;
import com.fenvavio.etmetb.disassembler.DecompressedData;
import com.fenvavio.etmetb.disassembler.DecompressedDataFactory;
import com.fenvavio.etmetb.manager.EtbProjectDetails;
import com.fenvavio.etmetb.views.EtbView;
import com.fenvavio.utils.general.Reporter;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class CaptureETBHandler extends AbstractHandler
{
    /**
     * Returns null on every path. The active part must be an EtbView and the general licence must
     * pass before any target access starts.
     */
    public Object execute(final ExecutionEvent event) throws ExecutionException
    {
        final Shell shell                     = Display.getDefault().getActiveShell();
        ProgressMonitorDialog progressDialog  = new ProgressMonitorDialog(shell);
        IWorkbenchPart part                   = HandlerUtil.getActivePart(event);
        if(!(part instanceof EtbView))
        {
            return null;
        }

        // Held in a final local so the anonymous runnable below can read it from its worker
        // thread.
        final EtbProjectDetails projectDetails = ((EtbView)part).getProjectDetailsFromEtbService();

        if(!Activator.licenced())
        {
            Reporter.showMessageBox("Trace Buffer Capture", "Not covered by licence", 2);
            return null;
        }

        try
        {
            // Forked (first argument true) onto a non-UI thread with cancel disabled, so UI-side
            // changes inside must go through the display (see the syncExec below); run returns
            // only when the runnable has finished.
            progressDialog.run(true, false, new IRunnableWithProgress()
            {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
                {
                    // The 2000 units are consumed as two sub-monitors of 1000 each: one handed to
                    // getCaptureEtb, one to the decompressor.
                    monitor.beginTask("Downloading from trace buffer ...", 2000);

                    long timeStart                 =System.currentTimeMillis();
                    GdbRamAccess ramAccess         = GdbRamFactory.getGdbRam(DebugUITools.getDebugContext());
                    long timeAfterMemoryAccess     =System.currentTimeMillis();
                    CaptureETB captureETB          = getCaptureEtb(projectDetails, ramAccess, monitor, 1000);
                    // Null means getCaptureEtb already told the user (licence refusal or a failed
                    // read), so the task just closes its monitor and skips decoding and timing.
                    if(captureETB == null)
                    {
                        monitor.done();
                        return;
                    }
                    long timeAfterCapture          =System.currentTimeMillis();

                    State state                  = captureETB.getState();
                    byte[] data                  = captureETB.getData();

                    // The decompressor is chosen from the capture's State, and its packets are
                    // later combined with the same State to build the decoded data.
                    Decompressor decompressor    = DecompressorFactory.getDecompressor(state);
                    monitor.subTask("Decompressing data...");
                    decompressor.decompress(data,new SubProgressMonitor(monitor, 1000));

                    state.getInstructionFactory().getInstructionCache();
                    // Final so the display-thread runnable can capture it.
                    final DecompressedData decompressedData = DecompressedDataFactory.getDecompressedData(state, decompressor.getPackets());

                    // syncExec blocks this worker until the project details hold the new data on
                    // the display thread.
                    Display.getDefault().syncExec( new Runnable() { public void run()
                    {
                        projectDetails.setDecompressData(decompressedData);
                    }} );

                    // Both remaining timestamps are taken after the view update, so the interval
                    // traced as "new decompressor" spans decompression, packet conversion and
                    // storing the data.
                    long timeAfterDecompressor     =System.currentTimeMillis();

                    long timeAfterLoadView         =System.currentTimeMillis();

                    showTiming(timeStart, timeAfterMemoryAccess, timeAfterCapture, timeAfterDecompressor, timeAfterLoadView);
                    
                    monitor.done();
                }
            } );
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
            // InvocationTargetException wraps whatever the runnable threw, so getCause passes the
            // original exception to the dialog; the message names decompression whichever step
            // failed.
            Reporter.errorDialog("com.fenvavio.etmetb", "Trace Buffer Capture", "Error decompressing the trace buffer", e.getCause(), 1);
        }
        catch (InterruptedException e)
        {
            // Only printed; no dialog is shown for an interruption.
            e.printStackTrace();
        }

		return null;
    }

    /**
     * Each traced figure is the millisecond difference of consecutive timestamps, for example
     * start 1000, memory 1050, capture 1800, decompress 2500, load 2500 gives 50, 750, 700, 0 and
     * a total of 1500.
     */
    protected void showTiming(long timeStart, long timeAfterMemoryAccess, long timeAfterCapture, long timeAfterDecompressor,  long timeAfterLoadView)
    {
        Reporter.trace("com.fenvavio.etmetb", "Trace Buffer Capture Timing | Task - timing in handler");
        Reporter.trace("com.fenvavio.etmetb", (timeAfterMemoryAccess-timeStart) + " | get memory access");
        Reporter.trace("com.fenvavio.etmetb", (timeAfterCapture-timeAfterMemoryAccess) + " | capture etb");
        Reporter.trace("com.fenvavio.etmetb", (timeAfterDecompressor-timeAfterCapture) + " | new decompressor");

        Reporter.trace("com.fenvavio.etmetb", (timeAfterLoadView-timeAfterDecompressor) + " | add to view");
        Reporter.trace("com.fenvavio.etmetb", (timeAfterLoadView-timeStart) + " | total time");
    }

    /**
     * Returns the capture, or null after informing the user. Features are read through ram first
     * so the target-specific licence can be checked, and all of totalWork goes to the factory's
     * sub-monitor. Any exception from the feature read, licence check or factory is shown, logged
     * and turned into null.
     */
    protected static CaptureETB getCaptureEtb(EtbProjectDetails projectDetails, IRam ram, IProgressMonitor monitor, int totalWork)
    {
        CaptureETB captureETB = null;

        try
        {
            if(!Activator.licenced(projectDetails.getFeatures(ram, false).getTarget()))
            {
                Reporter.showMessageBox("Trace Buffer Capture", "Not covered by licence", 2);
                return null;
            }

            captureETB         = CaptureEtbFactory.getCaptureEtb(ram, projectDetails, new SubProgressMonitor(monitor, 1*totalWork));
        }
        catch (Exception e)
        {
            Reporter.errorDialog("com.fenvavio.etmetb", "Trace Buffer Capture", "Error accessing trace buffer - see log", e, 1);
            Reporter.log("com.fenvavio.etmetb", "Trace Buffer Capture", e);
            return null;
        }

        return captureETB;
    }
}

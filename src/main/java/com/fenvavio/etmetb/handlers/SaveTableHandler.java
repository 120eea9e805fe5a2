/*
 * Saves the rows of the trace view's PC table to a CSV file that the user chooses. After the part
 * and licence checks it needs decompressed trace data. If fewer than all instructions have been
 * disassembled, it warns the user and asks whether to go on. The program path of the current debug
 * launch seeds the folder and file name of the save dialog. A StructuredViewSaver writes the
 * table, and the result is shown on the status line.
 */
package com.fenvavio.etmetb.handlers;

import com.fenvavio.debugcommon.utils.CRTDebugUtils;
import com.fenvavio.etmetb.Activator;
import com.fenvavio.etmetb.manager.EtbProjectDetails;
import com.fenvavio.etmetb.views.EtbView;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.gui.StructuredViewSaver;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * The save table handler to save the current content of the view
 */
public class SaveTableHandler extends AbstractHandler {

    /**
     * Filter pattern array for the file dialog, so that the dialog lists only files ending in
     * .csv.
     */
    private static final String[] csvExtention = { "*.csv" };

    /**
     * The constructor.
     */
    public SaveTableHandler() {
    }

    /**
     * The command has been executed.
     *
     * @param event
     *            the object giving information about the command
     *            being executed
     * @return the result of executing the command. Must be<code>null</code>
     * @throws ExecutionException
     *             if an exception occurred during execution
     */
    public Object execute(ExecutionEvent event) throws ExecutionException {

        IWorkbenchPart part = HandlerUtil.getActivePart(event);
        if ((part instanceof EtbView) == false) {
            return null;
        }
        if (Activator.licenced() == false) {
            Reporter.showMessageBox("Instruction Trace","Not covered by licence", 2);
            return null;
        }

        EtbView etbView = (EtbView)part;
        EtbProjectDetails etbDetails;
        etbDetails = etbView.getProjectDetailsFromEtbService();
        // Missing project details and details with no decompressed data both mean nothing has been
        // captured yet, so nothing is written.
        if (etbDetails == null || etbDetails.getDecompressedData() == null){
            Reporter.showMessageBox("Save content", "No data to save", 4);
            return null;
        }
        // The call returns a percentage. At 100 the save goes ahead with no prompt. Below that,
        // for example at 87, the user must answer yes to continue.
        int percentDisassembled = etbDetails.getDecompressedData().cacheProcessedAllInstructions();
        if (percentDisassembled < 100) {
            String msg = "Not all insturctions have been disassembled. \n\n"
                    + "Disassembled " + percentDisassembled + " %. \n\n"
                    + "Press yes to save anyway, or no to cancel.";
            if (Reporter.showMessageBox("Warning: missing instructions", msg, 1)!= true) {
                return null;
            }
        }

        FileDialog fd = new FileDialog(HandlerUtil.getActiveShell(event), SWT.SAVE);
        fd.setText("Save decompressed ETB dump");
        fd.setFilterExtensions(csvExtention);
        // The launch is needed only to name the file. Without a debug context or a launch, the
        // save stops with a status message after the dialog is built but before it opens.
        IAdaptable debugContext = DebugUITools.getDebugContext();
        ILaunch launch = debugContext == null ? null : debugContext.getAdapter(ILaunch.class);
        if (launch == null) {
            Reporter.statusMessage("Nothing to save", false);
            return null;
        }
        String programName = CRTDebugUtils.getProgramName(launch);
        // For example, a program path of /work/app/build/app.elf gives the filter folder
        // /work/app/build and the suggested file name app.
        IPath programPath = new Path(programName);
        fd.setFilterPath(programPath.removeLastSegments(1).toOSString());
        fd.setFileName(programPath.removeFileExtension().lastSegment());
        // open returns null when the user cancels, and then nothing is written.
        String selectedFile = fd.open();
        if (selectedFile != null) {
            StructuredViewSaver fileStore = new StructuredViewSaver(etbView.getPCTable());
            // A false result from dump is reported on the status line. On success, passing null
            // clears any earlier status message.
            if (fileStore.dump(selectedFile, true, 0) == false) {
                // Failed
                Reporter.statusMessage("Failed to save table", false);
            }
            else {
                Reporter.statusMessage(null, false);
            }
        }
        return null;
    }
}

package com.fenvavio.etmetb.handlers;

import com.fenvavio.etmetb.Activator;
import com.fenvavio.etmetb.manager.EtbProjectDetails;
import com.fenvavio.etmetb.views.EtbView;
import com.fenvavio.utils.general.Reporter;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * The handler to prompt the user for ETB base register
 */
public class SetEtbBaseHandler extends AbstractHandler {

    /**
     * The constructor.
     */
    public SetEtbBaseHandler()
    {
    }

    /**
     * The command has been executed.
     * @param event the object giving information about the command being executed
     * @return the result of executing the command. Must be<code>null</code>
     * @throws ExecutionException If an exception occurred during execution
     */
    public Object execute(ExecutionEvent event) throws ExecutionException {

        IWorkbenchPart part = HandlerUtil.getActivePart(event);
        if ((part instanceof EtbView) == false) {
            return null;
        }
        EtbView etbView = (EtbView)part;
        // Without a licence the base address cannot be changed.
        if (Activator.licenced() == false) {
            Reporter.showMessageBox("Instruction Trace","Not covered by licence", 2);
            return null;
        }
        EtbProjectDetails etbDetails;
        etbDetails = etbView.getProjectDetailsFromEtbService();
        // If the view has no project details, the handler returns without a message.
        if (etbDetails == null) {
            return null;
        }
        Shell parentShell = Display.getDefault().getActiveShell();
        // The current base is shown in hex as the starting text. For example, 4096 appears as
        // 0x1000.
        final InputDialog dialog = new InputDialog(parentShell, "ETB base address", "Please enter the ETB base address (ie address of first ETB register)",
                String.format("0x%x" , (etbDetails.getEtbBase())), new IInputValidator() {

                    // Long.decode accepts decimal, 0x, 0X or # hex, and leading-zero octal; the
                    // value must fit in unsigned 32 bits. Returning null marks the text valid. Any
                    // other string is shown as the error and keeps OK disabled.
                    public String isValid(String newText) {
                        try {
                            if (Long.decode(newText) >>> 32 != 0) throw new NumberFormatException();
                        } catch (NumberFormatException e) {
                            return "must be a valid integer";
                        }
                        return null;
                    }

                });
        if (dialog.open() == IDialogConstants.OK_ID) {
            // The text is passed on as entered, and the validator has already checked that it
            // decodes; the setter still refuses it while the target's features are unknown.
            if (etbDetails.setEtbBase(dialog.getValue()) == false) {
                Reporter.showMessageBox("ETB base address", "The trace features have not been read from the target yet, so the ETB base address is unchanged", 2);
            }
        }
        return null;
    }
}

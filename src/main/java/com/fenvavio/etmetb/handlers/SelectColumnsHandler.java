package com.fenvavio.etmetb.handlers;

import com.fenvavio.etmetb.dialog.SelectColumnsDialog;
import com.fenvavio.etmetb.views.EtbView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * The command handler to handle the select columns dialog
 */
public class SelectColumnsHandler extends AbstractHandler {

    /**
     * The constructor.
     */
    public SelectColumnsHandler() {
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
        EtbView etbView = (EtbView)part;
        // The dialog receives the view's own column set to edit.
        SelectColumnsDialog dialog = new SelectColumnsDialog(Display.getDefault().getActiveShell(), etbView.getColumns());
        // The dialog's return code is ignored, so any column change has to be applied by the
        // dialog itself.
        dialog.open();
        return null;
    }
}

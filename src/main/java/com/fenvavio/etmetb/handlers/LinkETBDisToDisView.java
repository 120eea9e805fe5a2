package com.fenvavio.etmetb.handlers;

import com.fenvavio.etmetb.views.EtbView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler to set link instruction view to disassembly view
 */
public class LinkETBDisToDisView extends AbstractHandler {

    /**
     * The constructor.
     */
    public LinkETBDisToDisView() {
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

        // Any part other than an EtbView is ignored, and the command state is left untouched in
        // that case.
        IWorkbenchPart part = HandlerUtil.getActivePart(event);
        if ((part instanceof EtbView) == false) {
            return null;
        }
        EtbView etbView = (EtbView)part;
        // toggleCommandState returns the value before toggling, so the negation hands the view the
        // new checked state.
        etbView.setLinkInstruction2Disassembly(!HandlerUtil.toggleCommandState(event.getCommand()));
        return null;
    }
}

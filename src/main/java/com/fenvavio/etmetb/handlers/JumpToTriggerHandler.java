/*
 * Selects and scrolls to the first trigger in the active EtbView's PC table, using the trigger
 * indices of the decompressed trace held in the project details. Nothing happens without an
 * EtbView or decompressed data, and the user is told when the trace contains no trigger.
 */
package com.fenvavio.etmetb.handlers;

import com.fenvavio.etmetb.manager.EtbProjectDetails;
import com.fenvavio.etmetb.views.EtbView;
import com.fenvavio.utils.general.Reporter;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class JumpToTriggerHandler extends AbstractHandler
{
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        IWorkbenchPart part = HandlerUtil.getActivePart(event);
        if(!(part instanceof EtbView))
        {
            return null;
        }
        EtbView etbView = (EtbView)part;

        EtbProjectDetails projectDetails = etbView.getProjectDetailsFromEtbService();
        if(projectDetails == null || projectDetails.getDecompressedData() == null)
        {
            return null;
        }

        // Each index is used directly as a table row index, and get(0) picks the first entry in
        // list order.
        List<Integer> triggerIndices = projectDetails.getDecompressedData().getTriggerIndices();
        if(triggerIndices.isEmpty())
        {
            Reporter.showMessageBox("Jump to trigger", "No trigger packets detected in trace.", 3);
            return null;
        }

        // setSelection only selects the row; showSelection then scrolls the table so that row is
        // visible.
        etbView.getPCTable().getTable().setSelection(triggerIndices.get(0));
        etbView.getPCTable().getTable().showSelection();

        return null;
    }
}

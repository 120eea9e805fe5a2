package com.fenvavio.etmetb.handlers;

import com.fenvavio.etmetb.constants.targets.Target;
import com.fenvavio.etmetb.manager.EtbProjectDetails;
import com.fenvavio.etmetb.views.EtbView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * The handler to switch off the MTB core sight auto resume
 */
public class StopAutoResumeHandler extends AbstractHandler {

    /**
     * The command has been executed.
     * @param event the object giving information about the command being executed
     * @return the result of executing the command. Must be<code>null</code>
     * @throws ExecutionException If an exception occurred during execution
     */
    public Object execute(ExecutionEvent event) throws ExecutionException {

        IWorkbenchPart part = HandlerUtil.getActivePart(event);
        EtbProjectDetails etbDetails;
        etbDetails = ((EtbView)part).getProjectDetailsFromEtbService();
        // Features are null until they have been read from the target, and in that case nothing is
        // changed.
        if (etbDetails != null && etbDetails.getFeatures() != null) {
            // Only the FREESCALE_M0_PLUS target has auto resume switched off. Every other target
            // is left as it is.
            if (etbDetails.getFeatures().getTarget() == Target.FREESCALE_M0_PLUS) {
                etbDetails.getFeatures().getMtbCoreSightComponent().setAutoResume(false);
            }
        }
        return null;
    }

}

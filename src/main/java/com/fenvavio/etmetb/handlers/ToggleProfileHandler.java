package com.fenvavio.etmetb.handlers;

import com.fenvavio.etmetb.Activator;
import com.fenvavio.etmetb.decompress.profile.ProfileController;
import com.fenvavio.etmetb.service.EtbService;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.ui.handlers.HandlerUtil;
import org.osgi.framework.BundleContext;

/**
 * Command handler to toggle profile.
 */
public class ToggleProfileHandler extends AbstractHandler {
    /**
     * The constructor.
     */
    public ToggleProfileHandler()
    {
    }
    /**
     * The command has been executed.
     * @param event the object giving information about the command being executed
     * @return <code>false</code> if no debug session or trace service is found, otherwise <code>null</code>
     * @throws ExecutionException If an exception occurred during execution
     */
    public Object execute(ExecutionEvent event) throws ExecutionException {

        // Toggled before any check, so the checked state flips even when the method returns early.
        // The value returned is the state before toggling.
        boolean state = HandlerUtil.toggleCommandState(event.getCommand());
        /*
         * Get the current sessionId from current debug adapter
         */
        IAdaptable adaptable = DebugUITools.getDebugContext();
        if (adaptable == null) {
            // The Boolean false here marks a missing debug context, session or service.
            return false;
        }
        IDMContext dmc = adaptable.getAdapter(IDMContext.class);
        if(dmc == null) {
            return false;
        }
        String sessionId = dmc.getSessionId();

        /*
         * Use the sessionId to obtain the service
         */
        BundleContext ctx = Activator.getDefault().getBundle().getBundleContext();
        // The tracker is bound to this session and disposed straight after the lookup. The service
        // reference is used after disposal.
        DsfServicesTracker serviceTracker = new DsfServicesTracker(ctx, sessionId);
        EtbService etbService = serviceTracker.getService(EtbService.class);
        serviceTracker.dispose();

        if (etbService == null) {
            return false;
        }

        ProfileController profile = etbService.getEtbDetails().getProfile();
        if (profile == null) {
            // Returns null when there is no profile, unlike the false returned above.
            return null;
        }

        // The command was off before this press, so it is now on and the markers are shown.
        if (state == false) {
            profile.showMarkers();
        }
        else{
            profile.hideMarkers();
        }
        return null;
    }
}

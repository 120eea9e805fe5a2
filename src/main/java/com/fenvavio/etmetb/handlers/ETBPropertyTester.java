package com.fenvavio.etmetb.handlers;

import com.fenvavio.etmetb.Activator;
import com.fenvavio.etmetb.service.EtbService;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.ui.DebugUITools;

/**
 * Sets some special properties for use in command handlers via the
 * expression extension point definitions in plugin.xml
 */
public class ETBPropertyTester extends PropertyTester {

	/**
	 * Expressions refer to a property as NAMESPACE followed by "." and the property name.
	 */
	public static final String NAMESPACE = "com.etmetb";
	
	// Whether or not the target is paused
	public static final String TARGET_PAUSED  ="TargetPaused";
	
	/**
	 * receiver, args and expectedValue are ignored. The result depends only on the current debug
	 * context, and unknown properties test false.
	 */
	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) 
	{
		IAdaptable debugContext = DebugUITools.getDebugContext();
		if ( debugContext == null )
		{
			return false;
		}
		
		if (TARGET_PAUSED.equals(property)) 
		{
			IDMContext idmCtx = debugContext.getAdapter(IDMContext.class);
			if ( idmCtx == null )
			{
				return false;
			}
			
			String sessionId = idmCtx.getSessionId();
			// The tracker is created per test and disposed right after the lookup, so no service
			// reference is held between tests.
			DsfServicesTracker tracker = new DsfServicesTracker(Activator.getDefault().getBundle().getBundleContext(), sessionId);
			EtbService etbService = tracker.getService(EtbService.class);
			tracker.dispose();
			
			// Make sure the etb service has been initialised and the target is programmable
			if (etbService == null)
			{
				return false;
			}
			Boolean targetPaused = etbService.isProgrammable();
			// A null from isProgrammable counts as not paused.
			return targetPaused == null ? false : targetPaused.booleanValue();
		}
		return false;
	}	
}

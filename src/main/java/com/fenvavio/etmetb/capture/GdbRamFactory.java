/*
 * Chooses a memory-access implementation from whatever the adaptable exposes. A CDI debug target
 * wins over a DSF context, and null comes back when neither adapter exists.
 */
package com.fenvavio.etmetb.capture;

import org.eclipse.cdt.debug.core.model.ICDebugTarget;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.core.runtime.IAdaptable;

public class GdbRamFactory
{

	private GdbRamFactory()
	{

	}

	public static GdbRamAccess getGdbRam(IAdaptable adaptable)
	{
		ICDebugTarget target = adaptable.getAdapter(ICDebugTarget.class);
		if (target != null)
			return new CdiGdbRamAccess(target);

		IDMContext context = adaptable.getAdapter(IDMContext.class);
		if (context != null) return new DsfGdbRamAccess(context);

		return null;
	}

}

// Stand-in for the maker's ICRTServiceFactory: contributed by a plug-in so the maker's debugger
// adds the plug-in's service to each debug session.
package com.fenvavio.dsfdebug.dsf.services;

import org.eclipse.cdt.dsf.service.DsfSession;

public interface ICRTServiceFactory {

	/**
	 * @param args
	 *            the launch configuration, the launch, the command factory and the GDB control,
	 *            in that order
	 * @return the service, or null when the factory offers none for these arguments
	 */
	ICRTDsfService createService(DsfSession session, Object... args);
}

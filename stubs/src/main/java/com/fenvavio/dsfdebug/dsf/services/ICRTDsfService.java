// Stand-in for the maker's ICRTDsfService: a DSF service that the maker's debugger creates in
// every debug session through an ICRTServiceFactory.
package com.fenvavio.dsfdebug.dsf.services;

import org.eclipse.cdt.dsf.service.IDsfService;

/**
 * The debugger calls initialize() after creating the service and shutdown() when the session
 * ends.
 */
public interface ICRTDsfService extends IDsfService {
}

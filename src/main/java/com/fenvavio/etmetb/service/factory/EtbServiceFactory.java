/*
 * Builds an EtbService for a DSF session when the arguments hold a GdbLaunch, a CommandFactory and
 * an IGDBControl at indexes one to three. Otherwise it returns null. The type of each argument is
 * traced first, whatever the outcome.
 */
package com.fenvavio.etmetb.service.factory;

import com.fenvavio.dsfdebug.dsf.services.ICRTDsfService;
import com.fenvavio.dsfdebug.dsf.services.ICRTServiceFactory;
import com.fenvavio.etmetb.service.EtbService;
import com.fenvavio.utils.general.Reporter;

import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.service.DsfSession;

//------------------------------------------------------------------------------
public class EtbServiceFactory implements ICRTServiceFactory {
//------------------------------------------------------------------------------

  @Override
  public ICRTDsfService createService(DsfSession session, Object... args) {
    // Counts the arguments so that each trace line carries its position, such as "Arg 1:
    // GdbLaunch".
    int position = 0;
    for(Object o : args)
      Reporter.trace("com.fenvavio.etmetb", String.format("Arg %d: %s",position++,o.getClass().getSimpleName()) );
    // Only the launch at index 1 is passed to the service; the checks on indexes 2 and 3 only
    // decide whether a service is built. At least four arguments are needed, or the array access
    // throws.
    if(args[1] instanceof GdbLaunch && args[2] instanceof CommandFactory && args[3] instanceof IGDBControl  )
      return new EtbService(session, (GdbLaunch)args[1] );
    return null;
  }

}

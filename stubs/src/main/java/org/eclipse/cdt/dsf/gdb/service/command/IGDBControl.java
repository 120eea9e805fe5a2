// Stand-in for CDT's IGDBControl: the DSF service that sends MI commands to the session's GDB and
// completes each command's monitor with its typed result.
package org.eclipse.cdt.dsf.gdb.service.command;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.debug.service.command.ICommandResult;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.service.DsfSession;

/**
 * queueCommand returns the command itself here, while CDT's command control returns an
 * ICommandToken.
 */
public interface IGDBControl {

	/**
	 * @return the factory of the commands this control understands
	 */
	CommandFactory getCommandFactory();

	/**
	 * Sends the command to GDB. rm gets command.getResult(answer) as data; it fails when the
	 * command cannot be sent or GDB goes away.
	 *
	 * @return the command queued
	 */
	<V extends ICommandResult> ICommand<V> queueCommand(ICommand<V> command, DataRequestMonitor<V> rm);

	DsfExecutor getExecutor();

	DsfSession getSession();
}

// Stand-in for CDT's legacy MISession: the MI connection of a legacy CDI launch. It sends each
// posted command through the DSF GDB control it was made with.
package org.eclipse.cdt.debug.mi.core;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.cdt.debug.mi.core.command.CommandFactory;
import org.eclipse.cdt.debug.mi.core.command.MICommand;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class MISession {

	/** How long postCommand waits for GDB's answer. */
	private static final long TIMEOUT_SEC = 10;

	private final IGDBControl fControl;
	private final CommandFactory fCommandFactory = new CommandFactory();

	public MISession(IGDBControl control) {
		fControl = control;
	}

	public CommandFactory getCommandFactory() {
		return fCommandFactory;
	}

	/**
	 * Sends the command (with no DSF context), waits for GDB's answer and stores it in the
	 * command. Must not be called on the control's executor thread.
	 *
	 * @throws MIException
	 *             when GDB answers ^error, does not answer in time, or the command fails
	 */
	public void postCommand(MICommand command) throws MIException {
		final org.eclipse.cdt.dsf.mi.service.command.commands.MICommand<MIInfo> dsfCommand = new org.eclipse.cdt.dsf.mi.service.command.commands.MICommand<MIInfo>(
				null, command.getMIText());
		Query<MIInfo> query = new Query<MIInfo>() {
			@Override
			protected void execute(DataRequestMonitor<MIInfo> rm) {
				fControl.queueCommand(dsfCommand, rm);
			}
		};
		fControl.getExecutor().execute(query);
		MIInfo info;
		try {
			// The wait is fixed at ten seconds in this stub, while CDT's MISession uses a command
			// timeout that can be changed for each session.
			info = query.get(TIMEOUT_SEC, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			throw new MIException("Target is not responding (timed out): " + command.getMIText()); //$NON-NLS-1$
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new MIException("Interrupted waiting for GDB: " + command.getMIText(), e); //$NON-NLS-1$
		} catch (ExecutionException e) {
			throw new MIException(e.getMessage(), e.getCause());
		}
		command.setMIOutput(info.getMIOutput());
		if (info.isError()) {
			throw new MIException(info.getErrorMsg());
		}
	}
}

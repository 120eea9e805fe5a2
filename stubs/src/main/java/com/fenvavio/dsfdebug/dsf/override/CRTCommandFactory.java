// Stand-in for the maker's CRTCommandFactory: the MI command factory of the maker's debugger,
// adding a command that runs any GDB CLI command.
package com.fenvavio.dsfdebug.dsf.override;

import com.fenvavio.dsfdebug.dsf.commands.CLIDsfGenericCommand;
import com.fenvavio.dsfdebug.dsf.commands.info.CLIDsfGenericCommandInfo;

import org.eclipse.cdt.dsf.debug.service.IDisassembly.IDisassemblyDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;

public class CRTCommandFactory extends CommandFactory {

	/**
	 * @return a command running cli through MI (-interpreter-exec console "cli"); its info holds
	 *         the CLI output lines
	 */
	public ICommand<CLIDsfGenericCommandInfo> createCLIDsfGenericCommand(IDisassemblyDMContext ctx, String cli) {
		return new CLIDsfGenericCommand(ctx, cli);
	}
}

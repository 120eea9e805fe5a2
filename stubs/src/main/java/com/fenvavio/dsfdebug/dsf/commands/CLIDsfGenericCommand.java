// Stand-in for the maker's generic CLI command: a GDB CLI command sent through MI whose result
// is the CLI's output.
package com.fenvavio.dsfdebug.dsf.commands;

import com.fenvavio.dsfdebug.dsf.commands.info.CLIDsfGenericCommandInfo;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIInterpreterExecConsole;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class CLIDsfGenericCommand extends MIInterpreterExecConsole<CLIDsfGenericCommandInfo> {

	public CLIDsfGenericCommand(IDMContext ctx, String cli) {
		super(ctx, cli);
	}

	@Override
	public CLIDsfGenericCommandInfo getResult(MIOutput output) {
		return new CLIDsfGenericCommandInfo(output);
	}
}

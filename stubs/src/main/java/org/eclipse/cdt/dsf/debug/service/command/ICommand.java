// Stand-in for CDT's ICommand: one debugger (GDB/MI) command, carrying its MI text and making its
// typed result from GDB's answer.
package org.eclipse.cdt.dsf.debug.service.command;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public interface ICommand<V extends ICommandResult> {

	/**
	 * @return the context the command acts on; may be null
	 */
	IDMContext getContext();

	/**
	 * @return the MI command text, without token and without newline
	 */
	String constructCommand();

	/**
	 * @return the typed result made from GDB's answer to this command
	 */
	V getResult(MIOutput output);
}

// Stand-in for CDT's MICommand: an MI command with its text; the base of the command classes.
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * {@code new MICommand<MIInfo>(ctx, "-gdb-set ...")} is a command whose result is a plain
 * MIInfo; subclasses with another result type override getResult.
 */
public class MICommand<V extends MIInfo> implements ICommand<V> {

	private final IDMContext fContext;
	private final String fText;

	public MICommand(IDMContext context, String text) {
		fContext = context;
		fText = text;
	}

	@Override
	public IDMContext getContext() {
		return fContext;
	}

	/**
	 * This returns the fixed text and ignores the context, while CDT's MICommand adds --thread and
	 * --frame options taken from it.
	 */
	@Override
	public String constructCommand() {
		return fText;
	}

	@SuppressWarnings("unchecked")
	@Override
	public V getResult(MIOutput output) {
		return (V) new MIInfo(output);
	}

	@Override
	public String toString() {
		return fText;
	}
}

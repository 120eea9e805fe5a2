// Stand-in for CDT's MIInterpreterExecConsole: runs a GDB CLI command through MI
// (-interpreter-exec console "..."); its output comes as console stream lines.
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class MIInterpreterExecConsole<V extends MIInfo> extends MICommand<V> {

	public MIInterpreterExecConsole(IDMContext context, String cli) {
		super(context, "-interpreter-exec console " + quote(cli)); //$NON-NLS-1$
	}

	/**
	 * @return text as an MI c-string: in quotes, with backslash and quote escaped
	 */
	public static String quote(String text) {
		return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}

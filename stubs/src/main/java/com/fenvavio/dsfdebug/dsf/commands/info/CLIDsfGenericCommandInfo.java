// Stand-in for the maker's CLIDsfGenericCommandInfo: the output of a GDB CLI command run through
// MI, as lines.
package com.fenvavio.dsfdebug.dsf.commands.info;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class CLIDsfGenericCommandInfo extends MIInfo {

	public CLIDsfGenericCommandInfo(MIOutput output) {
		super(output);
	}

	/**
	 * @return the console output joined and cut at newlines (GDB may split or join lines across
	 *         stream records), without a trailing empty line
	 */
	public String[] getInfo() {
		StringBuilder text = new StringBuilder();
		for (String line : getMIOutput().getConsoleLines()) {
			text.append(line);
		}
		List<String> lines = new ArrayList<String>(Arrays.asList(text.toString().split("\r?\n", -1))); //$NON-NLS-1$
		if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
			lines.remove(lines.size() - 1);
		}
		return lines.toArray(new String[0]);
	}
}

// Stand-in for CDT's legacy MIDataWriteMemory: -data-write-memory -o OFFSET ADDRESS FORMAT WORDSIZE VALUE.
package org.eclipse.cdt.debug.mi.core.command;

import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.cdt.debug.mi.core.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class MIDataWriteMemory extends MICommand {

	public MIDataWriteMemory(long offset, String address, int wordFormat, int wordSize, String value) {
		super("-data-write-memory -o " + offset + " " + address + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ org.eclipse.cdt.dsf.mi.service.command.commands.MIDataWriteMemory.formatLetter(wordFormat) + " " //$NON-NLS-1$
				+ wordSize + " " + value); //$NON-NLS-1$
	}

	/**
	 * @return GDB's answer, or null before the command was posted
	 */
	public MIInfo getMIInfo() throws MIException {
		MIOutput output = getMIOutput();
		return output == null ? null : new MIInfo(output);
	}
}

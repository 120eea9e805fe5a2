// Stand-in for CDT's legacy MIDataReadMemory: -data-read-memory -o OFFSET ADDRESS FORMAT WORDSIZE ROWS COLS [ASCHAR].
package org.eclipse.cdt.debug.mi.core.command;

import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.cdt.debug.mi.core.output.MIDataReadMemoryInfo;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIDataWriteMemory;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class MIDataReadMemory extends MICommand {

	public MIDataReadMemory(long offset, String address, int wordFormat, int wordSize, int rows, int cols,
			Character asChar) {
		super("-data-read-memory -o " + offset + " " + address + " " + MIDataWriteMemory.formatLetter(wordFormat) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ " " + wordSize + " " + rows + " " + cols + (asChar == null ? "" : " " + asChar)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	/**
	 * @return GDB's answer, or null before the command was posted
	 */
	public MIDataReadMemoryInfo getMIDataReadMemoryInfo() throws MIException {
		MIOutput output = getMIOutput();
		return output == null ? null : new MIDataReadMemoryInfo(output);
	}
}

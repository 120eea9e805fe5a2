// Stand-in for CDT's MIDataWriteMemory: -data-write-memory -o OFFSET ADDRESS FORMAT WORDSIZE VALUE.
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataWriteMemoryInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class MIDataWriteMemory extends MICommand<MIDataWriteMemoryInfo> {

	/** MI word-format letters by CDT format number: hexadecimal, octal, binary, decimal, raw, natural. */
	private static final String FORMATS = "xotdrN"; //$NON-NLS-1$

	public MIDataWriteMemory(IDMContext context, long offset, String address, int wordFormat, int wordSize, String value) {
		super(context, "-data-write-memory -o " + offset + " " + address + " " + formatLetter(wordFormat) + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ wordSize + " " + value); //$NON-NLS-1$
	}

	/**
	 * @return the MI letter of a format number (0 = hexadecimal "x"); unknown numbers give "x"
	 */
	public static char formatLetter(int wordFormat) {
		return wordFormat >= 0 && wordFormat < FORMATS.length() ? FORMATS.charAt(wordFormat) : 'x';
	}

	@Override
	public MIDataWriteMemoryInfo getResult(MIOutput output) {
		return new MIDataWriteMemoryInfo(output);
	}
}

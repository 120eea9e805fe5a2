// Stand-in for CDT's legacy MI CommandFactory: makes the legacy memory commands.
package org.eclipse.cdt.debug.mi.core.command;

public class CommandFactory {

	public MIDataReadMemory createMIDataReadMemory(long offset, String address, int wordFormat, int wordSize, int rows,
			int cols, Character asChar) {
		return new MIDataReadMemory(offset, address, wordFormat, wordSize, rows, cols, asChar);
	}

	public MIDataWriteMemory createMIDataWriteMemory(long offset, String address, int wordFormat, int wordSize,
			String value) {
		return new MIDataWriteMemory(offset, address, wordFormat, wordSize, value);
	}
}

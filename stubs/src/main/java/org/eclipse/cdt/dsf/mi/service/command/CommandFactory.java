// Stand-in for CDT's MI CommandFactory: makes the MI commands the plug-in and the GDB run control
// send through the GDB control.
package org.eclipse.cdt.dsf.mi.service.command;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIDataDisassemble;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIDataReadMemoryBytes;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIDataWriteMemory;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataDisassembleInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataReadMemoryBytesInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataWriteMemoryInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class CommandFactory {

	/**
	 * -data-read-memory-bytes -o OFFSET ADDRESS COUNT
	 */
	public ICommand<MIDataReadMemoryBytesInfo> createMIDataReadMemoryBytes(IDMContext ctx, String address, long offset,
			int numBytes) {
		return new MIDataReadMemoryBytes(ctx, address, offset, numBytes);
	}

	/**
	 * -data-write-memory -o OFFSET ADDRESS FORMAT WORDSIZE VALUE; format 0 is hexadecimal ("x")
	 */
	public ICommand<MIDataWriteMemoryInfo> createMIDataWriteMemory(IDMContext ctx, long offset, String address,
			int wordFormat, int wordSize, String value) {
		return new MIDataWriteMemory(ctx, offset, address, wordFormat, wordSize, value);
	}

	/**
	 * -data-disassemble -s START -e END -- MODE, where mode false gives 0 (instructions only) and
	 * true gives 1 (with source lines)
	 */
	public ICommand<MIDataDisassembleInfo> createMIDataDisassemble(IDMContext ctx, String start, String end,
			boolean mode) {
		return new MIDataDisassemble(ctx, start, end, mode ? 1 : 0);
	}

	/**
	 * -exec-continue
	 */
	public ICommand<MIInfo> createMIExecContinue(IDMContext ctx) {
		return new MICommand<MIInfo>(ctx, "-exec-continue"); //$NON-NLS-1$
	}

	/**
	 * -exec-interrupt
	 */
	public ICommand<MIInfo> createMIExecInterrupt(IDMContext ctx) {
		return new MICommand<MIInfo>(ctx, "-exec-interrupt"); //$NON-NLS-1$
	}
}

// Stand-in for CDT's MIDataDisassemble: -data-disassemble -s START -e END -- MODE.
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataDisassembleInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class MIDataDisassemble extends MICommand<MIDataDisassembleInfo> {

	/**
	 * @param mode
	 *            0 plain, 1 with source lines (GDB's disassembly modes)
	 */
	public MIDataDisassemble(IDMContext context, String start, String end, int mode) {
		super(context, "-data-disassemble -s " + start + " -e " + end + " -- " + mode); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public MIDataDisassembleInfo getResult(MIOutput output) {
		return new MIDataDisassembleInfo(output);
	}
}

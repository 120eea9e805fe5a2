// Stand-in for CDT's MIDataReadMemoryBytes: -data-read-memory-bytes -o OFFSET ADDRESS COUNT.
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataReadMemoryBytesInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class MIDataReadMemoryBytes extends MICommand<MIDataReadMemoryBytesInfo> {

	public MIDataReadMemoryBytes(IDMContext context, String address, long offset, int numBytes) {
		super(context, "-data-read-memory-bytes -o " + offset + " " + address + " " + numBytes); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * CDT also hands the result the byte count; this stub does not.
	 */
	@Override
	public MIDataReadMemoryBytesInfo getResult(MIOutput output) {
		return new MIDataReadMemoryBytesInfo(output);
	}
}

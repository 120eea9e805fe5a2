// Stand-in for CDT's MIDataWriteMemoryInfo: the (empty) result of -data-write-memory.
package org.eclipse.cdt.dsf.mi.service.command.output;

public class MIDataWriteMemoryInfo extends MIInfo {

	public MIDataWriteMemoryInfo(MIOutput output) {
		super(output);
	}
}

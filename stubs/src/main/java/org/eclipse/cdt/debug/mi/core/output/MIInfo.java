// Stand-in for CDT's legacy MIInfo: GDB's answer to a legacy MI command, read as the DSF one reads it.
package org.eclipse.cdt.debug.mi.core.output;

import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class MIInfo extends org.eclipse.cdt.dsf.mi.service.command.output.MIInfo {

	public MIInfo(MIOutput output) {
		super(output);
	}
}

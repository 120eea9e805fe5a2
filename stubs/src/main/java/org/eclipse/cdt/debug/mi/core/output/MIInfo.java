// Stand-in for CDT's legacy MIInfo: GDB's answer to a legacy MI command.
package org.eclipse.cdt.debug.mi.core.output;

import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class MIInfo {

	private final MIOutput fOutput;

	public MIInfo(MIOutput output) {
		fOutput = output;
	}

	public MIOutput getMIOutput() {
		return fOutput;
	}

	public boolean isError() {
		return "error".equals(fOutput.getResultClass()); //$NON-NLS-1$
	}

	public String getErrorMsg() {
		String msg = fOutput.getErrorMessage();
		return msg == null ? "" : msg; //$NON-NLS-1$
	}
}

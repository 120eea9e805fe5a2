// Stand-in for CDT's MIInfo: the result of an MI command, made from GDB's answer.
package org.eclipse.cdt.dsf.mi.service.command.output;

import org.eclipse.cdt.dsf.debug.service.command.ICommandResult;

public class MIInfo implements ICommandResult {

	private final MIOutput fOutput;

	public MIInfo(MIOutput output) {
		fOutput = output;
	}

	public MIOutput getMIOutput() {
		return fOutput;
	}

	/**
	 * @return true when GDB answered ^error
	 */
	public boolean isError() {
		return "error".equals(fOutput.getResultClass()); //$NON-NLS-1$
	}

	/**
	 * @return GDB's error message, or an empty string when there is none
	 */
	public String getErrorMsg() {
		String msg = fOutput.getErrorMessage();
		return msg == null ? "" : msg; //$NON-NLS-1$
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + fOutput; //$NON-NLS-1$
	}
}

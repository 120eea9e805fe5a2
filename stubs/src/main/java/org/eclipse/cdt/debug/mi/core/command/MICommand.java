// Stand-in for CDT's legacy MI command: the MI text of a command and, once posted, GDB's answer.
package org.eclipse.cdt.debug.mi.core.command;

import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class MICommand {

	private final String fText;
	private MIOutput fOutput;

	public MICommand(String text) {
		fText = text;
	}

	/**
	 * @return the MI text, without token and newline
	 */
	public String getMIText() {
		return fText;
	}

	public synchronized MIOutput getMIOutput() {
		return fOutput;
	}

	public synchronized void setMIOutput(MIOutput output) {
		fOutput = output;
	}

	@Override
	public String toString() {
		return fText;
	}
}

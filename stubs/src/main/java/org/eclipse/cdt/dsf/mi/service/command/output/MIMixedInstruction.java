// Stand-in for CDT's MIMixedInstruction: one source line of a mixed -data-disassemble answer with
// its instructions.
package org.eclipse.cdt.dsf.mi.service.command.output;

import org.eclipse.cdt.dsf.debug.service.IInstruction;
import org.eclipse.cdt.dsf.debug.service.IMixedInstruction;

public class MIMixedInstruction implements IMixedInstruction {

	private final String fFileName;
	private final int fLineNumber;
	private final IInstruction[] fInstructions;

	/**
	 * Takes the file, line and instructions ready-made, unlike CDT's class, which parses them from
	 * an MI tuple.
	 */
	public MIMixedInstruction(String fileName, int lineNumber, IInstruction[] instructions) {
		fFileName = fileName;
		fLineNumber = lineNumber;
		fInstructions = instructions;
	}

	@Override
	public String getFileName() {
		return fFileName;
	}

	@Override
	public int getLineNumber() {
		return fLineNumber;
	}

	@Override
	public IInstruction[] getInstructions() {
		return fInstructions;
	}
}

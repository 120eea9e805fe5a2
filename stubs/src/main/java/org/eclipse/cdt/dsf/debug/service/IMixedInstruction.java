// Stand-in for CDT's IMixedInstruction: one source line with the instructions made from it.
package org.eclipse.cdt.dsf.debug.service;

public interface IMixedInstruction {

	String getFileName();

	int getLineNumber();

	IInstruction[] getInstructions();
}

// Stand-in for CDT's IInstruction: one disassembled machine instruction (names spelled as CDT's).
package org.eclipse.cdt.dsf.debug.service;

import java.math.BigInteger;

public interface IInstruction {

	BigInteger getAdress();

	String getFuntionName();

	/** @return the offset of the instruction from the start of its function */
	long getOffset();

	/** @return the whole instruction text: mnemonic and arguments */
	String getInstruction();

	/** @return the mnemonic */
	String getOpcode();

	/** @return the arguments, possibly empty */
	String getArgs();
}

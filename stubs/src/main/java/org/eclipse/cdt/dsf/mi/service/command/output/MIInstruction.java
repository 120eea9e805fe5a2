// Stand-in for CDT's MIInstruction: one instruction of a -data-disassemble answer.
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.math.BigInteger;
import java.util.Map;

import org.eclipse.cdt.dsf.debug.service.IInstruction;

/**
 * Made from a tuple {address="0x..",func-name="..",offset="..",inst="mnemonic args"}; inst is
 * split at its first blank into the mnemonic (getOpcode) and the arguments (getArgs).
 */
public class MIInstruction implements IInstruction {

	private final BigInteger fAddress;
	private final String fFunction;
	private final long fOffset;
	private final String fOpcode;
	private final String fArgs;

	public MIInstruction(Map<?, ?> tuple) {
		String address = text(tuple, "address"); //$NON-NLS-1$
		fAddress = address.startsWith("0x") ? new BigInteger(address.substring(2), 16) : new BigInteger(address); //$NON-NLS-1$
		fFunction = text(tuple, "func-name"); //$NON-NLS-1$
		String offset = text(tuple, "offset"); //$NON-NLS-1$
		fOffset = offset.isEmpty() ? 0 : Long.parseLong(offset);
		String inst = text(tuple, "inst").trim(); //$NON-NLS-1$
		int blank = 0;
		while (blank < inst.length() && !Character.isWhitespace(inst.charAt(blank))) {
			blank++;
		}
		fOpcode = inst.substring(0, blank);
		fArgs = inst.substring(blank).trim();
	}

	private static String text(Map<?, ?> tuple, String name) {
		Object value = tuple.get(name);
		return value instanceof String ? (String) value : ""; //$NON-NLS-1$
	}

	@Override
	public BigInteger getAdress() {
		return fAddress;
	}

	@Override
	public String getFuntionName() {
		return fFunction;
	}

	@Override
	public long getOffset() {
		return fOffset;
	}

	@Override
	public String getInstruction() {
		return fOpcode + " " + fArgs; //$NON-NLS-1$
	}

	@Override
	public String getOpcode() {
		return fOpcode;
	}

	@Override
	public String getArgs() {
		return fArgs;
	}

	@Override
	public String toString() {
		return "0x" + fAddress.toString(16) + " <" + fFunction + "+" + fOffset + ">: " + getInstruction(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}

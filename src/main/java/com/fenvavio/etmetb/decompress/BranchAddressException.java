package com.fenvavio.etmetb.decompress;

import com.fenvavio.etmetb.constants.ARMv7_M_Exception;

/** 
 * a utility class to represent the data for the execption in a BranchAddressPacket
 */
public class BranchAddressException {

	/** exception number */
	private int exception = 0;

	/** true for non secure */
	private boolean NS;

	/** Value of the C-bit that can be used for ARMv6-M type CAN (true if present) */
	private boolean can;

	/** Alt ISA - if AltISA is '0' after decoding the CAN flag, the current Instruction Set is maintained. */ 
	private boolean AltISA;

	/** H bit, equivalent to 'NS' for Belize HYP mode (Secure/Unsecure/Hyp Mode) */ 
	private boolean hyp;

	/** how far to rewind programe flow or 0 for no rewind */
	private int resume = 0;

	/** 
	 * Default constructor.
	 * 
	 * @param exception
	 * @param NS
	 * @param can
	 * @param AltISA
	 * @param hyp
	 * @param resume
	 */
	public BranchAddressException(int exception, boolean NS, boolean can, boolean AltISA, boolean hyp, int resume) {
		// Values are stored as given, with no range check on exception or resume.
		this.exception = exception;
		this.NS = NS;
		this.can = can;
		this.setAltISA(AltISA);
		this.hyp = hyp;
		this.resume = resume;
	}

	/** 
	 * Return the exception identifier
	 * 
	 * @return the exception
	 */
	public int getExceptionID() {
		return exception;
	}

	/** 
	 * 
	 * @return non-secure state
	 */
	public boolean isNS() {
		return NS;
	}

	/** 
	 * Value of the C-bit that can be used for ARMv6-M type CAN
	 * @return
	 */
	public boolean isCan() {
		return can;
	}

	/** 
	 * H bit, equivalent to 'NS' for Belize HYP mode
	 * @return
	 */
	public boolean isHyp() {
		return hyp;
	}

	/** 
	 * set to resume flow with positive integer or 0 for no action
	 * @return value
	 */
	public int getResume() {
		return resume;
	}

	/** 
	 * @param altISA the ALtISA mode
	 */
	public void setAltISA(boolean altISA) {
		AltISA = altISA;
	}

	/** 
	 * @return whether in AltISA mode
	 */
	public boolean isAltISA() {
		return AltISA;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		ARMv7_M_Exception base = ARMv7_M_Exception.matchingFormat(exception);

		// IRQ numbers are printed offset by 16, so exception 24 prints as IRQ_8.
		if (base == ARMv7_M_Exception.IRQ_8_to_495) {
			return "IRQ_" + (exception-16);
		}

		return base.toString();
	}
}

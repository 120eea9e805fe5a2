package com.fenvavio.etmetb.decompress;

import com.fenvavio.etmetb.constants.EeeFieldEncoding;
import com.fenvavio.etmetb.constants.InstructionSet;
import com.fenvavio.etmetb.generator.BranchAddressPacketArm;
import com.fenvavio.etmetb.generator.BranchAddressPacketGenerator;
import com.fenvavio.etmetb.generator.BranchAddressPacketJazelle;
import com.fenvavio.etmetb.generator.BranchAddressPacketThumbOrig;

/** 
 * Represents a branch address packet to be extracted from the ETM trace stream.
 */
public class BranchAddressPacket extends Packet {

	/** address from packet. */
	private int address;

	/** the instruction set decoded. */
	private InstructionSet instructionSet;

	/** true if an exception has been thrown. */
	private boolean exceptionThrown;

	/** the EEE field encoding (null if not available). */
	private EeeFieldEncoding eeeException = null;

	/** true if an exception has been thrown (and cancelled). */
	private boolean isExceptionCancelling;

	/** the exception details (ARMv7-M format). */
	private BranchAddressException baException = null;

	/** check for thumb instruction set */
	boolean checkforThumbEE = false;

	/** 
	 * Create a branch address packet from the generated data.
	 * 
	 * @param data branch address packet data
	 * @param offset destination offset in the data array
	 * @param state
	 */
	public BranchAddressPacket(byte[] data, int offset, State state) {
		// Order matters: checkHeader and parseAddress advance offset and set the instruction set
		// and exception flag that parseException reads.
		super(data, offset, state);
		checkHeader();
		parseAddress();
		parseException();
	}

	/** 
	 * Checks the header byte to make sure this is a branch address packet
	 */
	void checkHeader() {
		// Check that this is a branch address.
		if ((data[offset] & 1) == 0) {
			// Bit 0 set marks a branch address header.
			throw new IllegalArgumentException("Not a branch Address header");
		}
	}	

	/** 
	 * Parse the address from the input trace.
	 */
	private void parseAddress() {

		// Initialise the address.
		address = 0;

		// Next bit position of address to fill; every bit from here to 31 is taken from the last
		// address.
		int addressCopyDestination = 0;

		byte thisByte = data[offset];

		// Copy the first six bits.
		address = copyBits(thisByte, 1, 6, address, addressCopyDestination, addressCopyDestination + 6 - 1);
		// The header carries address bits 0-5 in its bits 1-6.
		addressCopyDestination += 6;

		// Keep track of how many bytes into the packet.
		int bytes = 1;

		// Keep track of the number of bits needed from the next byte.  This value depends on whether Plain or Alternative
		// branch encoding is being used.
		int bitsNeeded = 7;		

		// Process the address.
		while (bytes < 4 && thisByte < 0) {

			// A negative byte has bit 7, the continuation bit, set. At most four address bytes are
			// read before the final byte.
			thisByte = data[offset + bytes];

			// In alternative encoding a last address byte gives only six address bits, and its bit
			// 6 flags an exception.
			if (state.isAlternativeBranchEncoding() && thisByte >= 0) {
				// Using AB branch packets, check if the J bit is set on the final byte of this address fragment.
				exceptionThrown =  (thisByte & 0x40) != 0;

				bitsNeeded = 6;
				address = copyBits(thisByte, 0, 5, address, addressCopyDestination, addressCopyDestination + bitsNeeded - 1);
			} else {
				// Every other address byte gives seven address bits.
				address = copyBits(thisByte, 0, 6, address, addressCopyDestination, addressCopyDestination + bitsNeeded - 1);
			}

			addressCopyDestination += bitsNeeded;

			bytes++;
		}

		// Working out the instruction set is dependent on the previous byte.
		if (thisByte >= 0) {
			// The packet ended before a final byte, so the instruction set carries over from the
			// state in both encodings.
			if (!state.isAlternativeBranchEncoding()) {
				// No exceptions are included, and the instruction set cannot change.
				exceptionThrown = false;
				instructionSet = state.getInstructionSet();
			} else {
				// The instruction set hasn't changed.
				instructionSet = state.getInstructionSet();
			}
		} else {

			// Fetch the final byte, which carries the instruction set.
			thisByte = data[offset + bytes];

			bytes++;

			// Must run before numShiftBits, which needs the instruction set to size the remaining
			// bits.
			instructionSet = determineInstructionSet(thisByte);

			// Handle copying the remaining address bits.
			int numBits = 5 - numShiftBits();
			// ARM takes 3 bits (5 - 2), Thumb 4 and Jazelle 5.
			address = copyBits(thisByte, 0, numBits - 1, address, addressCopyDestination, addressCopyDestination + numBits - 1);
			addressCopyDestination += numBits;
		}

		// Ignore the shifted portion of the address.
		address = address << numShiftBits();
		// The shifted bits count as filled so the last address does not overwrite them. For ARM
		// with only the header byte, 6 bits plus a shift of 2 leave bits 8-31 to the last address.
		addressCopyDestination += numShiftBits();

		// offset now points past the address bytes, where any exception bytes start.
		offset += bytes;

		// Need to see if address needs to be filled in.
		if (addressCopyDestination < 32) {
			// Need to insert address data from the previous address. Maybe used up to a mask.

			address = copyBits(state.getLastAddress(), addressCopyDestination, 31, address, addressCopyDestination, 31);
		}

		// The next packet fills its upper bits from this address.
		state.setLastAddress(address);
		state.setPc(address);
	}

	/** 
	 * Get the number of bits to shift for the address.
	 * 
	 * @return the number of shifts
	 */
	private int numShiftBits() {
		// ARM addresses drop two low bits, Thumb and ThumbEE one, and Jazelle none.
		if (getInstructionSet() == InstructionSet.ARM) {
			return 2;
		} else if (getInstructionSet() == InstructionSet.JAZELLE) {
			return 0;
		} else if (getInstructionSet() == InstructionSet.THUMB ||
				getInstructionSet() == InstructionSet.THUMBEE) {
			return 1;
		} else {
			throw new IllegalStateException("Unknown instruction set when decoding BranchAddressPacket");
		}
	}

	/** 
	 * Get the Instruction Set using header information from the current byte.
	 * 
	 * @return the instruction set
	 */
	private InstructionSet determineInstructionSet(byte header) {

		// Bit 6 flags an exception in the plain formats; the two bit-7 patterns below force it on.
		exceptionThrown =  (header & 0x40) == 0x40;

		// Bit 6 is left out of every mask because it is the exception flag. Bit 3 selects ARM, bit
		// 4 Thumb and bit 5 Jazelle, each with bit 7 clear.
		if ((byte) (header & (byte)0xB8) == 8) {
			return InstructionSet.ARM;
		} else if ((byte) (header & (byte)0xB0) == 16) {
			// May become THUMBEE once the AltISA bit of the exception byte is read.
			checkforThumbEE = true;
			return InstructionSet.THUMB;
		} else if ((byte)(header & (byte)0xA0) == 32) {
			return InstructionSet.JAZELLE;
		} else if ((byte)(header & (byte)0xC0) == (byte)0x80) {
			// Bit 7 set selects the EEE form. Bit 6 clear means not cancelling and bit 6 set means
			// cancelling; both decode as ARM.
			exceptionThrown = true;
			isExceptionCancelling = false;
			setEeeFieldEncodings(header);
			return InstructionSet.ARM;
		} else if ((byte)(header & (byte)0xC0) == (byte)0xC0) {
			exceptionThrown = true;
			isExceptionCancelling = true;
			setEeeFieldEncodings(header);
			return InstructionSet.ARM;
		}

		// null for any other header, after which numShiftBits throws.
		return null;
	}

	/** 
	 * Set the EEE field encoding from the shifted header byte
	 * 
	 * @param header
	 */
	private void setEeeFieldEncodings(byte header) {
		// Shift the bits to align the EEE bits.
		int eeeBits = (header >> 3) & 0x07;
		// Bits 3-5 select the value, and the mask removes sign extension: 0xC8 gives (0xC8 >> 3) &
		// 7 = 1.
		for (EeeFieldEncoding e : EeeFieldEncoding.values()) {
			if (e.getType() == eeeBits) {
				this.eeeException = e;
				return;
			}
		}

		// This is only reached in the no-match case.
		eeeException = null;
	}

	/** 
	 * Parse a (possible) exception from the input trace.
	 * 
	 * This modifies the state and this.exceptionThrown & isExceptionCancelling
	 */
	private void parseException() {

		// EEE exceptions carry no exception bytes, so only the ARMv7-M form is read from here on.
		if (!exceptionThrown || eeeException != null) {
			// No exception to deal with.
			return;
		}

		int exceptionNumber = 0;
		boolean NS = false;
		boolean C = false;
		boolean H = false;
		int resume = 0;

		// First exception byte: bit 0 NS, bits 1-4 the low exception number bits, bit 5 C, bit 6
		// AltISA and bit 7 continuation.
		byte thisByte = data[offset++];

		// This will also be the first byte of the exception number, so deal with it...
		NS = (thisByte & 0x01) != 0;
		exceptionNumber = copyBits(thisByte, 1, 4, exceptionNumber, 0, 3);


		C = (thisByte & 0x20) != 0;

		final boolean AltISA = (thisByte & 0x40) != 0;

		if (checkforThumbEE && AltISA) {
			// If the instruction set was flagged as THUMB then this may actually be a ThumbEE packet so we need to ammend that.
			this.instructionSet = InstructionSet.THUMBEE;
		}

		// Need to expand the exception number if there are more bytes.
		if (thisByte < 0) {
			// With bit 6 clear this byte carries exception number bits 4-8 and H. With bit 6 set
			// it is itself the resume byte.
			thisByte = data[offset++];

			if ((thisByte & 0x40) == 0) {
				// Add this in as the MSB part of the exception number.
				exceptionNumber = copyBits(thisByte, 0, 4, exceptionNumber, 4, 8);

				H = (thisByte & 0x20) != 0;

				// Move to the interp1 byte
				if (thisByte < 0) {
					// A third byte is read only when the second has its continuation bit set.
					thisByte = data[offset++];
				}
			}

			// Resume comes from bits 0-3 of whichever byte has bit 6 set.
			if ((thisByte & 0x40) != 0) {
				// We have the resume field to deal with.

				resume = copyBits(thisByte, 0, 3, resume, 0, 3);
			}
		}

		// baException stays null when no exception is flagged or the exception is in EEE form.
		baException = new BranchAddressException(exceptionNumber, NS, C, AltISA, H, resume);

	}

	/** 
	 * @return the decoded address.
	 */
	public int getAddress() {
		return address;
	}

	/** 
	 * @return are there any exceptions?
	 */
	public boolean hasException() {
		return exceptionThrown;
	}

	/** 
	 * @return the EEE field or null if not set
	 */
	public EeeFieldEncoding getEEEfield() {
		return eeeException;
	}

	/** 
	 * @return the instruction set
	 */
	public InstructionSet getInstructionSet() {
		return instructionSet;
	}

	/** 
	 * If we have an exception (not EEE) then return the information, or null otherwise.
	 */
	public BranchAddressException getException() {
		return baException;
	}

	/** 
	 * @return are branch address exceptions cancelling?
	 */
	public boolean isExceptionCancelling() {
		return isExceptionCancelling;
	}

	/* (non-Javadoc)
	 * @see com.fenvavio.etmetb.decompress.Packet#toString()
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append(super.toString());
		sb.append(", address=0x");
		sb.append(String.format("%x", address));

		if (hasException()) {

			if (getEEEfield() != null) {
				sb.append(", has exception (EEE format): ");
				sb.append(getEEEfield().toString());
			} else {
				sb.append(", has exception (ARMv7-M format): ");
				sb.append(baException.toString());
			}
		}

		return sb.toString();
	}

	/** 
	 * Generate (compress) a branch address.
	 * 
	 * @param address address data
	 * @param state information state
	 * @return the packet
	 */
	public static byte[] compressAddress(int address, State state) {
		BranchAddressPacketGenerator bapg;

		// The generator follows the state's instruction set; Thumb and ThumbEE share one.
		switch (state.getInstructionSet()) {
		case ARM:
			bapg = new BranchAddressPacketArm(address, false, state.getInstructionSet(), state, null);
			break;
		case THUMB:
		case THUMBEE:
			bapg = new BranchAddressPacketThumbOrig(address, false, state.getInstructionSet(), state, null);
			break;
		case JAZELLE:
			bapg = new BranchAddressPacketJazelle(address, false, state.getInstructionSet(), state, null);
			break;
		default:
			throw new IllegalStateException("Unhandled instruction set:" + state.getInstructionSet().toString());
		}

		return bapg.getPacket();
	}
}

package com.fenvavio.etmetb.decompress;

/** 
 * Packet to represent the ASYNC packet from the ETM trace stream.
 */
public class ASyncPacket extends Packet {

	// Stores the alignmnetOffset if decodable, or -1 if not.
	private int alignmentOffset = -1;

	/** 
	 * Initialize for parsing.
	 * 
	 * @param data
	 * @param offset destination offset in the data array
	 * @param state
	 */
	ASyncPacket(byte[] data, int offset, State state) {
		super(data, offset, state);
		parse();
	}

	/** 
	 * Parse the ASYNC packet. This determines where the ASYNC "ends" and will also attempt to find (and decode) an alignment byte.
	 */
	private void parse() {
		// Count the number of zeros.
		int zeros = 0;
		// Consumes every 0x00 byte; a non-zero byte must follow, since reading past the end of
		// data throws ArrayIndexOutOfBoundsException.
		while (data[offset] == 0) {
			zeros++;
			offset++;
		}

		// Validate the number of zeros.
		if (zeros < 5) {
			// At least five zero bytes must come before the terminating byte.
			throw new IllegalStateException("ASync packet - too few 0x00 bytes");
		}

		// A plain 0x80 terminator means the stream is byte-aligned, so the offset is 0 and the
		// byte is consumed here.
		if (data[offset] == (byte) 0x80) {
			// No alignment can be worked out.
			alignmentOffset = 0;
			offset++;
		} else {
			// Try to figure out the alignment offset.
			findAlignmentOffset();
		}
	}

	/** 
	 * Find the number of alignment bits, and strip them from the trace.
	 */
	private void findAlignmentOffset() {
		// Look at the last byte.
		byte thisByte = data[offset];

		// Find the alignment byte.
		byte[] validBytes  =  {64, 32, 16, 8, 4, 2, 1};
		
		// Index i gives offset i + 1: 64 (0x40) gives 1 and 1 gives 7. Only a single set bit below
		// 0x80 can match.
		for (int i = 0; i <validBytes.length; i++) {
			if (thisByte == validBytes[i]) {
				alignmentOffset = i + 1;
				break;
			}
		}

		// Still -1 when the byte is not one of the single-bit values 0x01 to 0x40.
		if (alignmentOffset == -1) {
			throw new IllegalStateException("ASync packet - unable to align final byte (too many high bits)");
		}

		// Now check that this is a valid alignment byte.

		// Declare a variable to encapsulate the valid number of high bits.
		int validHighBits = 8 - alignmentOffset;

		// The first check is to make sure that the correct number of bits are "high" on this byte.  This is achieved
		// by shifting right by the number of low bits.  This allows for a direct comparison with the value of 0. 
		if (data[offset] >>> validHighBits != 0) {
			throw new IllegalStateException("ASync packet - unable to align final byte (too few low bits)"); 			
		}

		// All seems correct, advance a byte to leave the ASYNC packet behind. (Remember to consume the byte that ends the ASYNC).
		offset++;
	}

	/* (non-Javadoc)
	 * @see com.fenvavio.etmetb.decompress.Packet#toString()
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append(", alignment=");
		sb.append(String.format("%d", alignmentOffset));


		return sb.toString();
	}

	/** 
	 *  Getter method for the number of alignment bits, must be between 0 and 7 inclusive.
	 * @return alignmentOffset
	 */
	public int getAlignmentOffset() {
		// 0 for a plain 0x80 terminator, otherwise 1 to 7 from the matched bit; construction
		// throws rather than leave -1.
		return alignmentOffset;
	}

	/**
	 * Scans forward for five or more zeros followed by a non-zero byte, and recurses from the
	 * current offset when the alignment check fails.
	 */
	@SuppressWarnings("unused")
	private void searchForASync() {
		// Search state variables.
		int zeros = 0;
		boolean found = false;

		while (offset < data.length) {
			if (data[offset] == 0) {
				zeros++;
			} else if (zeros >= 5) {
				found = true;
				break;
			} else {
				zeros = 0;
			}

			offset++;
		}

		if (!found) {
			throw new IllegalStateException("ASync packet - unable to locate.");
		}


		byte thisByte = data[offset];

		if (thisByte == (byte) 0x80) {
			// This byte has all high bits.  This is most likely the last byte, and the previous ones are also likely all high.
			alignmentOffset = 0;
			offset++;

			return;
		}

		// The check below reads data[offset - 6], so offset must be at least 6.
		if(offset < 6) {
			// Can't check a previous byte.
			throw new IllegalStateException("ASync packet - too few zero bits.");
		}

		// Get the number of zeros at the start of this byte.
		int byteOneHighZeros = countHighOrderZeros(data[offset-6]);

		// Now get the number of zeros at the end of this byte.
		int nextByteLowZeros = 7 - countLowOrderZeros(thisByte);

		if (byteOneHighZeros >= nextByteLowZeros) {
			alignmentOffset = nextByteLowZeros;

			// Advance one to leave the ASYNC dealt with. (Packet expects the offset to be at the end of the packet).
			offset++;
		} else {
			// This may just be a false positive, try again to locate the full ASYNC.
			searchForASync();
		}
	}

	/** 
	 * Count the number of high order zero bits in the byte.
	 * 
	 * @param thisByte
	 */
	@SuppressWarnings("unused")
	private int countHighOrderZeros(byte thisByte) {
		// Without this the loop would not run for 0 and would return 0 instead of 8.
		if (thisByte == (byte) 0x00) {
			// If all bits are low, return 8.
			return 8;
		}

		int zeros = 0;

		// Shifts left until the top bit is set. For 0x10 it goes 0x20, 0x40, 0x80 and returns 3; a
		// negative byte returns 0.
		while(thisByte > 0) {
			thisByte = (byte) (thisByte << 1);
			zeros++;
		}

		return zeros;
	}

	/** 
	 * Count the number of low order zero bits in the byte.
	 * 
	 * @param thisByte the byte to process
	 * @return the number of zeros
	 */
	@SuppressWarnings("unused")
	private int countLowOrderZeros(byte thisByte) {
		int zeros = 0;

		// The byte must be non-zero; for 0 no set bit is reached and the loop never ends.
		while ((thisByte & 1) == 0) {
			thisByte = (byte) (thisByte >> 1);
			zeros++;
		}

		return zeros;
	}
}

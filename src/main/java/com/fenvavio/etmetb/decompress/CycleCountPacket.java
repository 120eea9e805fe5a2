package com.fenvavio.etmetb.decompress;

/** 
 * A cycle count packet.
 */
public class CycleCountPacket extends Packet {

	/** the number of cycles. */
	private int cycleCount;

	/** whether the header byte is included in the data. */
	private boolean headerIncluded = true;

	/**
	 * Create a cycle count packet, stepping the offset on.
	 * 
	 * @param data the data being processed
	 * @param offset the offset into the array from which to create the packet
	 * @param state the current trace state
	 */
	public CycleCountPacket(byte[] data, int offset, State state) {
		super(data, offset, state);
		cycleCount = 0;
		parse();
	}

	/**
	 * Action to take on creation.
	 * 
	 * @param data
	 *            the data being processed
	 * @param offset
	 *            the offset into the array from which to create the packet
	 * @param state
	 *            the current trace state
	 * @param header
	 *            whether the header is included
	 */
	CycleCountPacket(byte[] data, int offset, State state, boolean header) {
		super(data, offset, state);
		cycleCount = 0;
		// false parses from offset directly, with no header byte to check or skip.
		headerIncluded = header;
		parse();
	}

	/**
	 * Parse the cycle count, checking the header if included.
	 */
	protected void parse() {
		if (headerIncluded) {
			if (!CycleCountHeader.CYCLE_COUNT.matches(data[offset])) {
				throw new IllegalArgumentException("Header does not match Cycle Count");
			}
			offset++;
		}
		cycleCount = getAddress_1_continuation_7_data();
	}

	/**
	 * Get the number of cycles for this packet.
	 * 
	 * @return cycle count
	 */
	public long getCycleCount() {
		// Read as unsigned 32-bit, so an int of -1 gives 4294967295.
		return ((long) cycleCount) & 0xFFFFFFFFL;
	}

	/**
	 * Create packet data from the input cycle count
	 * 
	 * @param cycleCount
	 *            the actual cycle count that is to be converted into a cycle
	 *            count packet
	 * @return the generated packet array.
	 */
	public static byte[] generate(long cycleCount) {

		// Handle creating the number of bytes in the final packet.
		// This depends on the number of zeros at each position.
		int noBytes = 5;
		// All-zero 7-bit groups are dropped from the top, stopping at the first non-zero one. For
		// 200 only the group at bit 7 is non-zero, so noBytes is 2 and the output is 0x04 0xC8
		// 0x01.
		int[] shifts = { 28, 21, 14, 7 };

		// Process the zeros.
		for (int i : shifts) {
			if ((cycleCount >>> i & 0x7FL) != 0L) {
				break;
			} else {
				noBytes--;
			}
		}

		// Create the byte array...
		byte[] output = new byte[noBytes + 1];

		// Add the cycle count header
		output[0] = (byte) CycleCountHeader.CYCLE_COUNT.format;

		// Low seven bits go first; bit 7 of each byte marks that another byte follows.
		output[1] = (byte) (cycleCount & 0x7F);

		// Assign continuation flags to the first packet
		if (noBytes > 1) {
			output[1] |= 0x80;
		} else {
			output[1] |= 0x00;
		}

		for (int i = 1; i < noBytes; i++) {
			// shifts[4 - i] walks 7, 14, 21, 28 as i goes from 1 to 4.
			output[i + 1] = (byte) ((cycleCount >>> shifts[4 - i]) & 0x7F);

			// Assign the continuation bit if required.
			if (noBytes > i + 1) {
				output[i + 1] |= 0x80;
			} else {
				output[i + 1] |= 0x00;
			}
		}

		// Mask the final byte to its low four bits.
		if (noBytes == 5) {
			// Keeps bits 28-31; any bits of cycleCount above bit 31 are dropped.
			output[5] &= 0x0F;
		}

		return output;
	}

	/**
	 * A container for cycle count header types used for MTB processing.
	 */
	protected enum CycleCountHeader {
		/**
		 * Mask 0xFF means the header byte must equal 0x04 exactly.
		 */
		CYCLE_COUNT(0b00000100, 0b11111111);

		private int format;
		private int mask;

		CycleCountHeader(int format, int mask) {
			this.format = format;
			this.mask = mask;
		}

		/**
		 * Check if the byte matches this header, based on the mask and the
		 * format.
		 *
		 * @param test
		 *            the byte to test
		 * @return true if it matches the header, false otherwise.
		 */
		public boolean matches(byte test) {
			if ((test & mask) == (format & mask)) {
				return true;
			}
			return false;
		}

	}

}

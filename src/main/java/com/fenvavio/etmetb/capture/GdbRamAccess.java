package com.fenvavio.etmetb.capture;

/**
 * Maps the int-address IRam calls onto String-address reads and writes. Addresses are formatted as
 * unsigned hex, so negative ints reach high addresses.
 */
public abstract class GdbRamAccess implements IRam {

	/**
	 * Read a word (32 bits) from an address within the target device.
	 * @param address
	 * @return value
	 */
	public int read32(int address) throws Exception {
		return readMemory("0x" + Integer.toHexString(address));

	}

	/**
	 * Write a word (32 bits) to an address within the target device.
	 * @param address
	 * @param value
	 * @return boolean success/ failure
	 */
	public boolean write32(int address, int value) throws Exception {

		writeMemory("0x" + Integer.toHexString(address), value);
		// Always returns true; failures arrive as exceptions from writeMemory.
		return true;
	}

	/**
	 * Read words (each 32 bits) from an address within the target device.
	 * @param address
	 * @param count
	 * @return response
	 */
	public byte[] readWords(int address, int count) throws Exception {
		return readMemory("0x" + Integer.toHexString(address), count);
	}

	/**
	 * Write words (each 32 bits) to an address within the target device.
	 * @param address
	 * @param len
	 * @param data
	 * @return boolean success/ failure
	 */
	public boolean writeWords(int address, int len, int[] data) throws Exception {
		throw new IllegalStateException("NOT IMPLEMENTED!!!");
	}

	protected abstract void writeMemory(String address, long value) throws Exception;

	protected abstract int readMemory(String address) throws Exception;

	/**
	 * readWords passes its word count as the second argument.
	 */
	protected abstract byte[] readMemory(String address, int count) throws Exception;

	/**
	 * Each long becomes 4 bytes, little-endian, and its upper 32 bits are dropped: {0x11223344}
	 * gives 44 33 22 11. A null input returns null.
	 */
	protected byte[] convertArrayLongtoByte(long words[]) {
		if(words == null)
			return null;
        byte b[] = new byte[words.length * 4];
        int j = 0;

            for (int i = 0; i < words.length; i++) {
            long temp = words[i];
                for (int k = 0; k < 4; k++) {
                    b[j++] = (byte) (temp & 0xFF);
                    temp >>>= 8;
                }
            }

        return b;
    }

}

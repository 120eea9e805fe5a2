package com.fenvavio.etmetb.capture;

/**
 * 32-bit word access to target memory. Addresses above 0x7fffffff are passed as negative ints.
 * Implementations report failure by throwing.
 */
public interface IRam {
	/**
	 * Read a word (32 bits) from an address within the target device.
	 * @param address
	 * @return value
	 */
	public int read32(int address) throws Exception;
	/**
	 * Write a word (32 bits) to an address within the target device.
	 * @param address
	 * @param value
	 * @return boolean success/ failure
	 */
	public boolean write32(int address, int value) throws Exception;
	/**
	 * Read words (each 32 bits) from an address within the target device.
	 * @param address
	 * @param len
	 * @return response
	 */
	public byte[] readWords(int address, int len) throws Exception;
	/**
	 * Write words (each 32 bits) to an address within the target device.
	 * @param address
	 * @param len
	 * @param data
	 * @return boolean success/ failure
	 */
	public boolean writeWords(int address, int len, int[] data) throws Exception;
}

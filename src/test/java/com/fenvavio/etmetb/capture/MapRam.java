/*
 * Gives tests a target memory held in a map. put sets a word as the device holds it, while write32
 * goes through the word's keep mask, if it has one. readWords returns the words as little-endian
 * bytes.
 */
package com.fenvavio.etmetb.capture;

import java.util.HashMap;
import java.util.Map;

/**
 * Sparse word-addressed target memory for tests: unwritten words read 0. A word given a keep mask
 * behaves like a register with read-only bits: a write changes only the bits in the mask.
 */
public class MapRam implements IRam {
	/**
	 * Public so tests can check which addresses were written at all, for example containsKey(0).
	 */
	public final Map<Integer, Integer> words = new HashMap<Integer, Integer>();
	private final Map<Integer, Integer> keepMasks = new HashMap<Integer, Integer>();

	/** Sets a word as the device holds it, ignoring any keep mask. */
	public MapRam put(int address, int value) {
		words.put(address, value);
		return this;
	}

	/** Later writes to address change only the bits set in mask (0 makes the word read-only). */
	public MapRam keepOnly(int address, int mask) {
		keepMasks.put(address, mask);
		return this;
	}

	@Override
	public int read32(int address) {
		return words.getOrDefault(address, 0);
	}

	@Override
	public boolean write32(int address, int value) {
		Integer mask = keepMasks.get(address);
		if (mask != null) {
			// Example: a word holding 0x0C with mask 0x1F, written with 0xFFFFFFFF, becomes (0x0C
			// & ~0x1F) | 0x1F = 0x1F; a mask of 0 keeps the old value.
			value = (read32(address) & ~mask) | (value & mask);
		}
		words.put(address, value);
		return true;
	}

	/** Little-endian bytes of len words from address. */
	@Override
	public byte[] readWords(int address, int len) {
		byte[] bytes = new byte[len * 4];
		for (int i = 0; i < len; i++) {
			int word = read32(address + 4 * i);
			for (int b = 0; b < 4; b++) {
				// Byte b is bits [8b+7:8b] of the word, so the lowest byte comes first.
				bytes[4 * i + b] = (byte) (word >>> (8 * b));
			}
		}
		return bytes;
	}

	@Override
	public boolean writeWords(int address, int len, int[] data) {
		// data must hold at least len entries; each word is written through write32, so keep masks
		// apply.
		for (int i = 0; i < len; i++) {
			write32(address + 4 * i, data[i]);
		}
		return true;
	}
}

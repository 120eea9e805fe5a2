package com.fenvavio.etmetb.configure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.fenvavio.etmetb.capture.IRam;
import com.fenvavio.etmetb.constants.dwt.DwtAddressCompFunctions;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DwtComparatorTest {

	private static final int DWT = 0xE0001000;
	/** Comparator 2's registers. */
	private static final int COMP2 = DWT + 0x30, MASK2 = DWT + 0x34, FUNCTION2 = DWT + 0x38;

	/** Sparse word memory. */
	private static class MapRam implements IRam {
		final Map<Integer, Integer> words = new HashMap<Integer, Integer>();

		public int read32(int address) {
			return words.getOrDefault(address, 0);
		}

		public boolean write32(int address, int value) {
			words.put(address, value);
			return true;
		}

		public byte[] readWords(int address, int len) {
			throw new UnsupportedOperationException();
		}

		public boolean writeWords(int address, int len, int[] data) {
			throw new UnsupportedOperationException();
		}
	}

	@Test
	public void functionIsWrittenAndReadBack() throws Exception {
		MapRam ram = new MapRam();
		new DwtComparator(2, 0x20001234, 4, DwtAddressCompFunctions.CMPMATCH_DATA_ADD_WO, 2, 0, 0).apply(ram, DWT);

		assertEquals(0b1010, ram.read32(FUNCTION2)); // FUNCTION = CMPMATCH on write, no DATAVMATCH
		assertEquals(0x20001230, ram.read32(COMP2));
		assertEquals(4, ram.read32(MASK2));

		DwtComparator read = new DwtComparator(2, ram, DWT);
		assertSame(DwtAddressCompFunctions.CMPMATCH_DATA_ADD_WO, read.getFunction());
		assertEquals(0x20001230, read.getCompValue());
		assertEquals(4, read.getMask());
	}

	@Test
	public void dataValueAndCycleFunctionsAreTellApartByTheirMatchBits() throws Exception {
		MapRam ram = new MapRam();
		ram.write32(FUNCTION2, (1 << 10) | (1 << 8) | 0b0101); // DATAVSIZE halfword, DATAVMATCH, read
		ram.write32(COMP2, 0x12345678);
		DwtComparator value = new DwtComparator(2, ram, DWT);
		assertSame(DwtAddressCompFunctions.WP_DATA_VALUE_RO, value.getFunction());
		assertEquals(0x5678, value.getCompValue());

		ram.write32(DWT + 0x28, (1 << 7) | 0b1000); // comparator 1: CYCMATCH, CMPMATCH
		assertSame(DwtAddressCompFunctions.CMPMATCH_CYCLE_COUNTER, new DwtComparator(1, ram, DWT).getFunction());
	}
}

package com.fenvavio.etmetb.configure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fenvavio.etmetb.capture.IRam;
import com.fenvavio.etmetb.constants.dwt.DwtAddressCompFunctions;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DwtComparatorCycleCounterTest {

	/** Sparse word memory; unwritten words read 0. */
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
	public void cycleCounterMatchSetsCyccntenaInDwtCtrl() throws Exception {
		final int dwtBase = 0xE0001000;
		MapRam ram = new MapRam();
		ram.write32(dwtBase, 0x40000000); // DWT_CTRL: 4 comparators, CYCCNTENA clear

		new DwtComparator(1, 1000, 0, DwtAddressCompFunctions.CMPMATCH_CYCLE_COUNTER, 2, 0, 0).apply(ram, dwtBase);

		assertEquals(0x40000001, ram.read32(dwtBase));
		assertFalse("word 0 of the target written", ram.words.containsKey(0));
	}
}

/*
 * Writes DWT comparators into a MapRam and reads them back. The tests check the FUNCTION encoding,
 * how data value and cycle counter forms are told apart by their match bits, and that a cycle
 * match turns on the cycle counter.
 */
package com.fenvavio.etmetb.configure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.fenvavio.etmetb.capture.MapRam;
import com.fenvavio.etmetb.constants.dwt.DwtAddressCompFunctions;

import org.junit.Test;

public class DwtComparatorTest {

	private static final int DWT = 0xE0001000;
	/** Comparator 2's registers. */
	private static final int COMP2 = DWT + 0x30, MASK2 = DWT + 0x34, FUNCTION2 = DWT + 0x38;

	@Test
	public void functionIsWrittenAndReadBack() throws Exception {
		MapRam ram = new MapRam();
		new DwtComparator(2, 0x20001234, 4, DwtAddressCompFunctions.CMPMATCH_DATA_ADD_WO, 2, 0, 0).apply(ram, DWT);

		assertEquals(0b1010, ram.read32(FUNCTION2)); // FUNCTION = CMPMATCH on write, no DATAVMATCH
		// The expected value has the low 4 bits cleared: 0x20001234 & ~0xF = 0x20001230.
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
		// 0x505: FUNCTION 0b0101 plus bits 8 and 10, so a watchpoint on a data value read rather
		// than on a data address read.
		ram.write32(FUNCTION2, (1 << 10) | (1 << 8) | 0b0101); // DATAVSIZE halfword, DATAVMATCH, read
		ram.write32(COMP2, 0x12345678);
		DwtComparator value = new DwtComparator(2, ram, DWT);
		assertSame(DwtAddressCompFunctions.WP_DATA_VALUE_RO, value.getFunction());
		// With a halfword size only the low 16 bits of COMP, 0x5678, are the value.
		assertEquals(0x5678, value.getCompValue());

		// Comparator 1's FUNCTION sits at 0x28; the value is 0x88.
		ram.write32(DWT + 0x28, (1 << 7) | 0b1000); // comparator 1: CYCMATCH, CMPMATCH
		assertSame(DwtAddressCompFunctions.CMPMATCH_CYCLE_COUNTER, new DwtComparator(1, ram, DWT).getFunction());
	}

	@Test
	public void cycleCounterMatchSetsCyccntenaInDwtCtrl() throws Exception {
		MapRam ram = new MapRam().put(DWT, 0x40000000); // DWT_CTRL: 4 comparators, CYCCNTENA clear

		new DwtComparator(1, 1000, 0, DwtAddressCompFunctions.CMPMATCH_CYCLE_COUNTER, 2, 0, 0).apply(ram, DWT);

		// Only bit 0 changed (0x40000000 to 0x40000001); the NUMCOMP field of 4 is kept.
		assertEquals(0x40000001, ram.read32(DWT));
		assertFalse("word 0 of the target written", ram.words.containsKey(0));
	}
}

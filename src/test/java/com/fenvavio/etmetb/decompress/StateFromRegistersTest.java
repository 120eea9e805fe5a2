/*
 * Reads ETMCR, ETMCCR and ETMIDR from a MapRam and checks the version, branch encoding, cycle
 * accuracy and context ID size that StateFromRegisters derives from them at construction.
 */
package com.fenvavio.etmetb.decompress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvavio.etmetb.capture.MapRam;

import org.junit.Test;

/**
 * The decoding state read from an ETM's ETMCR (+0x000), ETMCCR (+0x004) and ETMIDR (+0x1E4).
 */
public class StateFromRegistersTest {

	private static final int ETM = 0xE0041000;
	/** ETMCCR of the Cortex-M3 ETM: bit 31 says ETMIDR is present. */
	private static final int ETMCCR = 0x8C802000;

	private static StateFromRegisters state(int etmcr, int etmccr, int etmidr) throws Exception {
		// Each call builds fresh memory and a new state, so no values carry over between cases.
		return new StateFromRegisters(new MapRam().put(ETM, etmcr).put(ETM + 4, etmccr).put(ETM + 0x1E4, etmidr), ETM);
	}

	@Test
	public void cortexM3EtmGivesVersionBranchEncodingCycleAccuracyAndContextIdSize() throws Exception {
		// ETMIDR 0x4114F243: ETMv3.4 (major field 2), alternative branch encoding (bit 20)
		StateFromRegisters s = state(0xC000 | 0x1000, ETMCCR, 0x4114F243);
		// ETMCR 0xC000 | 0x1000 sets bits 15:14 to 3 and bit 12, giving context ID size 3 and
		// cycle accuracy; bits 7:4 of ETMIDR hold the minor version 4.
		assertEquals(2, s.getMajorVersion());
		assertEquals(4, s.getMinorVersion());
		assertTrue(s.isAlternativeBranchEncoding());
		assertTrue(s.isCycleAccurate());
		assertEquals(3, s.getContextIDsize());

		// ETMCR 0x0400 sets neither bit 12 nor bits 15:14.
		StateFromRegisters plain = state(0x0400, ETMCCR, 0x4114F243);
		assertFalse(plain.isCycleAccurate());
		assertEquals(0, plain.getContextIDsize());
	}

	@Test
	public void alternativeBranchEncodingNeedsEtmV34AndTheEtmidrBit() throws Exception {
		// Each ETMIDR differs from 0x4114F243 only in bit 20 or in bits 7:4: the alternative
		// encoding needs bit 20, and v3.4 and v3.5 allow it while v3.3 does not.
		assertFalse("v3.4, bit 20 clear", state(0, ETMCCR, 0x4104F243).isAlternativeBranchEncoding());
		assertFalse("v3.3, bit 20 set", state(0, ETMCCR, 0x4114F233).isAlternativeBranchEncoding());
		assertTrue("v3.5, bit 20 set", state(0, ETMCCR, 0x4114F253).isAlternativeBranchEncoding());

		// Clearing bit 31 of ETMCCR makes the constructor skip ETMIDR, so the version stays 0 and
		// bit 20 is never seen.
		StateFromRegisters noEtmidr = state(0, ETMCCR & 0x7FFFFFFF, 0x4114F243);
		assertEquals("ETMIDR not read when ETMCCR says it is absent", 0, noEtmidr.getMajorVersion());
		assertFalse(noEtmidr.isAlternativeBranchEncoding());
	}
}

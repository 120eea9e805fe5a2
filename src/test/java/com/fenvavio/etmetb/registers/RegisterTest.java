/*
 * Checks Register, which holds one device word split into named fields, and RegisterPart, which
 * takes a bit range out of a word. A Register reads from a MapRam at a base address. setValue
 * reads the device word, changes one field, writes the word back and keeps what the device then
 * holds.
 */
package com.fenvavio.etmetb.registers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fenvavio.etmetb.capture.MapRam;
import com.fenvavio.etmetb.registers.mtb.MTB_BASE;
import com.fenvavio.etmetb.registers.mtb.MTB_MASTER;

import org.junit.Test;

public class RegisterTest {

	private static final int ETM = 0xE0041000;

	@Test
	public void fieldsAreReadUnsignedFromTheWordAtBasePlusOffset() throws Exception {
		// The words sit at base + 4 and base + 0xC, which is where MTB_MASTER and MTB_BASE must be
		// read for these values to show.
		MapRam ram = new MapRam().put(0x14000004, 0x80000226).put(0x1400000C, 0xF0000000);

		Register<MTB_MASTER> master = new Register<MTB_MASTER>(ram, 0x14000000, MTB_MASTER.class);
		// Bit 31 must come back as 1, not -1, so fields are taken without sign extension; the low
		// bits 0x226 are 0x200 + 0x20 + 0x6.
		assertEquals(1, master.get(MTB_MASTER.EN)); // bit 31
		assertEquals(1, master.get(MTB_MASTER.HALTREQ)); // bit 9
		assertEquals(1, master.get(MTB_MASTER.TSTARTEN)); // bit 5
		assertEquals(6, master.get(MTB_MASTER.MASK)); // bits 4:0
		assertEquals(0xF0000000, new Register<MTB_BASE>(ram, 0x14000000, MTB_BASE.class).get(MTB_BASE.BASE));
		assertEquals("bits 30:28", 3, new Register<ETMCCR>(0xB0000000, ETMCCR.class).get(ETMCCR.ProtocolVersion));
	}

	@Test
	public void setValueReadsModifiesWritesAndKeepsWhatTheDeviceHolds() throws Exception {
		MapRam ram = new MapRam().put(ETM, 0x00000401).keepOnly(ETM, ~(1 << 12)); // no cycle-accurate mode
		Register<ETMCR> etmcr = new Register<ETMCR>(ram, ETM, ETMCR.class);
		ram.put(ETM, 0x00000411); // the device changed since the register was read

		// setValue starts from the word now in RAM, 0x411, not from the 0x401 read at
		// construction; ContextIDsize 2 adds 0x8000, so the field holds bits 15:14.
		etmcr.setValue(ETMCR.ContextIDsize, 2, ram, ETM);
		assertEquals("other fields keep the device's bits", 0x00008411, ram.read32(ETM));
		assertEquals(0x00008411, etmcr.getValue());

		etmcr.setValue(ETMCR.CycleAccurateTracing, 1, ram, ETM);
		assertEquals("the register holds what the device kept", 0, etmcr.get(ETMCR.CycleAccurateTracing));

		etmcr.setValueDelayed(ETMCR.ContextIDsize, 7);
		assertEquals("a wider value is cut to the field", 3, etmcr.get(ETMCR.ContextIDsize));
		assertEquals(0x0000C411, etmcr.getValue());
		assertEquals("a delayed set does not touch the device", 0x00008411, ram.read32(ETM));

		etmcr.setValue(ram, ETM);
		assertEquals(0x0000C411, ram.read32(ETM));
		ram.put(ETM, 0x1);
		etmcr.refresh(ram, ETM);
		assertEquals(1, etmcr.get(ETMCR.ETMPowerDown));
		assertEquals(0, etmcr.get(ETMCR.ContextIDsize));
	}

	@Test
	public void registerPartsExtractTheirBitsAndRejectBadRanges() {
		assertEquals(0xA, new RegisterPart(28, 31, "top").extractPart(0xA0000000));
		assertEquals(0x1F, new RegisterPart(8, 12, "middle").extractPart(0xFFFFFFFF));
		// The full-width part covers bits 0 to 31. A mask made by shifting 1 left by the width
		// would break here, since Java takes int shift counts modulo 32.
		assertEquals(0xDEADBEEF, new RegisterPart(0, 31, "all").extractPart(0xDEADBEEF));
		int[][] bad = { { 5, 4 }, { -1, 3 }, { 0, 32 } };
		for (int[] range : bad) {
			try {
				new RegisterPart(range[0], range[1], "bad");
				// fail throws AssertionError, which the IllegalArgumentException catch does not
				// take, so an accepted range fails the test.
				fail("accepted bits " + range[0] + ".." + range[1]);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}

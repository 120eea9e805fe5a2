/*
 * Builds register images in MapRam for two targets and checks what Features finds: component
 * bases, ETM version, feature flags and counts. It also checks that the registers Features writes
 * while probing are left as the test expects. The IProject proxy answers getName with "m" and
 * every other call with null, so the project has no settings. A last test expects an IOException
 * that names the ROM table when the ROM table is missing.
 */
package com.fenvavio.etmetb.configure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvavio.etmetb.capture.MapRam;
import com.fenvavio.etmetb.configure.coresight.MtbCoreSightComponent;
import com.fenvavio.etmetb.constants.etm.ETM_COUNTS;
import com.fenvavio.etmetb.constants.etm.ETM_FEATURES;
import com.fenvavio.etmetb.constants.targets.Target;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.EnumSet;

import org.eclipse.core.resources.IProject;
import org.eclipse.ui.XMLMemento;
import org.junit.Test;

/**
 * Detection over the registers of a generic Cortex-M3 with ETM+ETB and of a Cortex-M0+ with MTB and
 * MTB-DWT. The project has no target settings, so the silicon vendor is unknown.
 */
public class FeaturesTest {

	private static final int ROM = 0xE00FF000, DWT = 0xE0001000, ITM = 0xE0000000, ETM = 0xE0041000,
			ETB = 0xE0042000, MTB = 0x14000000, MTB_DWT = 0xF0001000;

	/** A project known only by its name. */
	private static final IProject PROJECT = (IProject) Proxy.newProxyInstance(IProject.class.getClassLoader(),
			new Class<?>[] { IProject.class }, (proxy, method, args) -> "getName".equals(method.getName()) ? "m" : null);

	/** The CoreSight ID block of an ARM (JEP106 0x3B, continuation 4) component. */
	private static MapRam component(MapRam ram, int base, int part, int componentClass) {
		// PIDR4 0x04 gives the continuation count. PIDR0 holds the part's low byte and PIDR1 0xB0
		// plus its high nibble, so part 0x924 gives 0x24 and 0xB9. CIDR0 to CIDR3 are 0x0D, class
		// << 4, 0x05 and 0xB1, with class 9 for a CoreSight component and 0xE for a generic one.
		return ram.put(base + 0xFD0, 0x04).put(base + 0xFE0, part & 0xFF).put(base + 0xFE4, 0xB0 | (part >> 8))
				.put(base + 0xFE8, 0x3B).put(base + 0xFF0, 0x0D).put(base + 0xFF4, componentClass << 4)
				.put(base + 0xFF8, 0x05).put(base + 0xFFC, 0xB1);
	}

	private static MapRam romTable(MapRam ram, int dwtEntry, int itmEntry, int etmEntry) {
		// CIDR1 0x10 marks a ROM table. Each entry is an offset from ROM with bits [1:0] set, and
		// an entry of 0 lists nothing.
		return ram.put(ROM + 0xFF0, 0x0D).put(ROM + 0xFF4, 0x10).put(ROM + 0xFF8, 0x05).put(ROM + 0xFFC, 0xB1)
				.put(ROM + 0x04, dwtEntry).put(ROM + 0x0C, itmEntry).put(ROM + 0x14, etmEntry);
	}

	private static MapRam cortexM3() {
		// 0xE00FF000 + 0xFFF02000 wraps to 0xE0001000 (DWT); likewise 0xFFF01000 leads to ITM and
		// 0xFFF42000 to ETM.
		MapRam ram = romTable(new MapRam(), 0xFFF02003, 0xFFF01003, 0xFFF42003);
		component(ram, ETM, 0x924, 9).put(ETM, 0x401).put(ETM + 4, 0x8C802000).put(ETM + 0x14, 0x00020D09)
				.put(ETM + 0x2C, 0x0C).keepOnly(ETM + 0x2C, 0x1F) // FIFO full level, 5 bits
				.put(ETM + 0x1E0, 0x400).keepOnly(ETM + 0x1E0, 0) // sync frequency fixed
				.put(ETM + 0x1E4, 0x4114F243).put(ETM + 0x1E8, 0x08141800);
		// DWT_CTRL with NUMCOMP [31:28] = 4.
		component(ram, DWT, 0x002, 0xE).put(DWT, 0x40000000);
		for (int n = 0; n < 4; n++) {
			// Each comparator's MASK word, at 0x24 + 16n, keeps only its 5 low bits writable.
			ram.keepOnly(DWT + 0x24 + 16 * n, 0x1F);
		}
		component(ram, ITM, 0x001, 0xE);
		component(ram, ETB, 0x907, 9).put(ETB + 4, 0x400).put(ETB + 8, 32);
		return ram;
	}

	@Test
	public void genericCortexM3WithEtmAndEtb() throws Exception {
		MapRam ram = cortexM3();
		Features f = new Features(ram, PROJECT);

		assertEquals(Target.GENERIC_M3, f.getTarget());
		assertEquals(ETM, f.getEtmBase());
		assertEquals(ETB, f.getEtbBase());
		assertEquals(DWT, f.getDwtBase());
		assertEquals(ITM, f.getItmBase());
		// -1 marks a base that was not found.
		assertEquals(-1, f.getMtbBase());
		assertTrue(f.isEtmM3Present() && f.isEtbPresent() && f.isDwtPresent() && f.isItmPresent());
		assertFalse(f.isEtmM4Present() || f.isMtbPresent() || f.isMtbDwtPresent());
		assertEquals(2, f.getMajorVersion());
		assertEquals(4, f.getMinorVersion());

		EnumSet<ETM_FEATURES> expected = EnumSet.of(ETM_FEATURES.ETMIDR_PRESENT, ETM_FEATURES.ALTERNATIVE_BRANCH_PACKET,
				ETM_FEATURES.THUMB_32_SUPPORT, ETM_FEATURES.TRACE_START_STOP_PRESENT, ETM_FEATURES.HAS_FIFOFULL,
				ETM_FEATURES.REDUCED_COUNTER_1, ETM_FEATURES.CAN_USE_EMBED_ICE_WATCHPOINTS,
				ETM_FEATURES.DATA_ADDR_COMP_NOT_SUPPORTED, ETM_FEATURES.ALL_REGISTERS_READABLE);
		// Every feature is checked both ways: those listed must be supported, all others must not.
		for (ETM_FEATURES feature : ETM_FEATURES.values()) {
			assertEquals(feature.name(), expected.contains(feature), f.etmSupports(feature));
		}
		assertEquals(Integer.valueOf(1), f.etmCount(ETM_COUNTS.COUNTERS));
		assertEquals(Integer.valueOf(4), f.etmCount(ETM_COUNTS.EMBEDDED_ICE_WATCHPOINT_INPUTS));
		// The full-level word keeps 5 writable bits, so all ones reads back as 0x1F = 31.
		assertEquals("FIFO depth: what the full-level register keeps of all ones", Integer.valueOf(31),
				f.etmCount(ETM_COUNTS.FIFO_DEPTH));
		for (ETM_COUNTS none : EnumSet.of(ETM_COUNTS.CONTEXT_COMPARATORS, ETM_COUNTS.EXTERNAL_INPUTS,
				ETM_COUNTS.EXTERNAL_OUTPUTS, ETM_COUNTS.PAIR_ADDRESS_COMPARATORS, ETM_COUNTS.DATA_COMPARATORS,
				ETM_COUNTS.MMDECODER_INPUTS, ETM_COUNTS.INSTRUM_RESOURCES)) {
			assertEquals(none.name(), Integer.valueOf(0), f.etmCount(none));
		}
		// 0x401 became 0x400: bit 0 was cleared and stays clear.
		assertEquals("ETM powered up", 0x400, ram.read32(ETM));
		// 0x0C is the value the image started with, so the probe's all-ones write was undone.
		assertEquals("FIFO full level restored", 0x0C, ram.read32(ETM + 0x2C));
	}

	@Test
	public void cortexM0PlusWithMtb() throws Exception {
		// All three ROM entries are 0, so the MTB and the MTB-DWT have to be found without ROM
		// table entries.
		MapRam ram = romTable(new MapRam(), 0, 0, 0);
		// The MTB word at offset 0 keeps only bits [11:2] writable.
		component(ram, MTB, 0x932, 9).keepOnly(MTB, 0xFFC).put(MTB + 0xC, 0x10000000);
		// Freescale's MTB-DWT: part 0x000, JEP106 0x0E, continuation 0, device type 4, 2 comparators
		ram.put(MTB_DWT + 0xFC8, 4).put(MTB_DWT + 0xFE4, 0xE0).put(MTB_DWT + 0xFE8, 0x08).put(MTB_DWT + 0xFF0, 0x0D)
				.put(MTB_DWT + 0xFF4, 0x90).put(MTB_DWT + 0xFF8, 0x05).put(MTB_DWT + 0xFFC, 0xB1).put(MTB_DWT, 0x2F000000);

		Features f = new Features(ram, PROJECT);

		assertTrue(f.isMtbPresent());
		assertEquals(MTB, f.getMtbBase());
		MtbCoreSightComponent mtb = f.getMtbCoreSightComponent();
		assertEquals("the vendor's own MTB variant needs the vendor", MtbCoreSightComponent.class, mtb.getClass());
		assertFalse(f.isEtmPresent() || f.isEtbPresent() || f.isDwtPresent() || f.isItmPresent());
		assertTrue(f.isMtbDwtPresent());
		assertFalse("nothing answers at the trace funnel's address", f.isTraceFunnelPresent());
		assertFalse(f.etmSupports(ETM_FEATURES.ETMIDR_PRESENT));
		assertNull(f.etmCount(ETM_COUNTS.COUNTERS));
		assertEquals("an M0+ is told apart by its vendor only", Target.UNSUPPORTED, f.getTarget());
		assertTrue("features without an ETM are saved", f.save(XMLMemento.createWriteRoot("etmetbDetails")));
	}

	@Test
	public void detectionFailsWhenNoRomTableAnswers() throws Exception {
		// nothing at the ROM table's address, or a component of another class there
		for (int base : new int[] { ETM, ROM }) {
			try {
				// Each pass must end in an IOException; fail runs only when the constructor
				// returns.
				new Features(component(new MapRam(), base, 0x924, 9), PROJECT);
				fail("detected features without a ROM table");
			} catch (IOException expected) {
				assertTrue(expected.getMessage().contains("ROM table"));
			}
		}
	}
}

/*
 * Checks MtbCoreSightComponent against a MapRam holding the MTB registers and the SRAM they point
 * at. program() writes POSITION, MASTER and FLOW from the setters. downloadBuffer returns the
 * trace window oldest word first and keeps adding to what earlier downloads returned. A read that
 * throws, or a DSF read that ends with an error status, must not leave the component unable to
 * serve the next call. Each test puts the register values first and only then constructs the
 * component, because the constructor already writes and restores POSITION.
 */
package com.fenvavio.etmetb.configure.coresight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fenvavio.etmetb.capture.DsfGdbRamAccess;
import com.fenvavio.etmetb.capture.IRam;
import com.fenvavio.etmetb.capture.MapRam;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataReadMemoryBytesInfo;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.junit.Test;

import sun.misc.Unsafe;

/**
 * An MTB at 0xF0000000 (POSITION +0x0, MASTER +0x4, FLOW +0x8, BASE +0xC) whose POSITION keeps
 * pointer bits 10:3 and WRAP (bit 2), so the pointer covers 2 KB and the code takes the buffer as
 * 1 KB. The buffer is laid out as on Freescale parts: BASE is a quarter of the buffer below
 * 0x20000000, buffer offsets 0..767 are at 0x20000000.., offsets 768..1023 at BASE...
 */
public class MtbCoreSightComponentTest {

	private static final int MTB = 0xF0000000, SRAM_BASE = 0x1FFFFF00;

	/**
	 * keepOnly comes right after POSITION is put, so every later write to POSITION keeps only the
	 * bits in 0x7FC (bits 10:2); this mask gives the pointer range the constructor probes.
	 */
	private static MapRam mtb(int position, int master, int flow) {
		return new MapRam().put(MTB, position).keepOnly(MTB, 0x7FC).put(MTB + 4, master).put(MTB + 8, flow)
				.put(MTB + 0xC, SRAM_BASE);
	}

	/**
	 * Maps a buffer offset to its SRAM address: offset 0x100 is 0x20000100, offset 768 is
	 * SRAM_BASE 0x1FFFFF00, and offset 1020 is 0x1FFFFFFC, just below 0x20000000.
	 */
	private static int sram(int offset) {
		return offset < 768 ? 0x20000000 + offset : SRAM_BASE + offset - 768;
	}

	@Test
	public void programWritesPositionMasterAndFlow() throws Exception {
		// MASTER from the device: SFRWPRIV (bit 7) and a MASK of 9, too large for a 1 KB buffer
		MapRam ram = mtb(0, 0x00000089, 0);
		MtbCoreSightComponent component = new MtbCoreSightComponent(MTB, ram);
		assertEquals("position restored after the width probe", 0, ram.read32(MTB));

		component.setEnabled(true);
		component.setAutoHalt(true);
		// The watermark goes into FLOW and AUTOHALT adds bit 1, so FLOW is expected as 0x30 | 0x2
		// = 0x32; the relative pointer 0x40 comes back unchanged in POSITION.
		component.setWatermark(0x30);
		component.setRelativePointer(0x40);
		component.program();

		assertEquals(0x40, ram.read32(MTB));
		assertEquals("EN set, MASK cut to 6, other bits kept", 0x80000086, ram.read32(MTB + 4));
		assertEquals("watermark 0x30, AUTOHALT", 0x32, ram.read32(MTB + 8));
		assertEquals(SRAM_BASE, ram.read32(MTB + 0xC));
	}

	@Test
	public void downloadBufferReturnsOldestFirstAfterWrapAndAccumulates() throws Exception {
		// 1 KB window (MASK 6), wrapped, next packet to be written at offset 0x128
		MapRam ram = mtb(0x128 | 0x4, 0x80000006, 0);
		// POSITION 0x128 | 0x4 puts the pointer at 0x128 with WRAP set, so all 1 KB holds trace
		// and the oldest word is the one at the pointer. Each word holds its own offset, so the
		// download order shows where each word came from.
		for (int offset = 0; offset < 1024; offset += 4) {
			ram.put(sram(offset), 0xA0000000 | offset);
		}
		MtbCoreSightComponent component = new MtbCoreSightComponent(MTB, ram);

		byte[] first = component.downloadBuffer(null);

		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// The oldest-first order starts at 0x128 and wraps through & 0x3FF: i = 182 gives 0x128 +
		// 728 = 0x400, which becomes offset 0, and i = 255 ends at 0x124, the word just before the
		// pointer.
		for (int i = 0; i < 256; i++) {
			word(expected, 0xA0000000 | ((0x128 + 4 * i) & 0x3FF));
		}
		assertArrayEquals(expected.toByteArray(), first);
		assertEquals("pointer back at the start of the window, WRAP cleared", 0, ram.read32(MTB));

		// four more words written since, no wrap: they follow the first download
		ram.put(MTB, 0x10);
		// POSITION 0x10 with WRAP clear means 16 new bytes at offsets 0..15, so the second result
		// is the first 1024 bytes plus these 16, 1040 in all.
		for (int offset = 0; offset < 16; offset += 4) {
			ram.put(sram(offset), 0xB0000000 | offset);
			word(expected, 0xB0000000 | offset);
		}
		assertArrayEquals(expected.toByteArray(), component.downloadBuffer(null));
	}

	/**
	 * Appends value least significant byte first, matching the little-endian word order of the
	 * download; write(int) keeps only the low 8 bits of each shift.
	 */
	private static void word(ByteArrayOutputStream out, int value) {
		for (int b = 0; b < 4; b++) {
			out.write(value >>> (8 * b));
		}
	}
	/** Target memory whose word reads fail while failing is set. */
	private static class FailingRam extends MapRam {
		boolean failing;

		@Override
		public byte[] readWords(int address, int len) {
			if (failing) {
				throw new IllegalStateException("target not responding");
			}
			return super.readWords(address, len);
		}
	}

	/**
	 * The timeout turns a call that blocks forever into a failure instead of a hung run, so
	 * passing means every call after a failed read returned.
	 */
	@Test(timeout = 10000)
	public void aFailedDownloadOrHaltDoesNotLockOutLaterTargetAccess() throws Exception {
		FailingRam ram = new FailingRam();
		// MASTER 0x80000206 is 0x80000006 with bit 9 set, the bit that the successful halt below
		// must clear.
		ram.put(MTB, 0x10).keepOnly(MTB, 0x7FC).put(MTB + 4, 0x80000206).put(MTB + 0xC, SRAM_BASE);
		MtbCoreSightComponent component = new MtbCoreSightComponent(MTB, ram);

		ram.failing = true;
		try {
			component.downloadBuffer(null);
			fail("the download read nothing");
		} catch (IllegalStateException expected) {
		}
		ram.failing = false;
		// Reads work again here, so the cleared bit 9 shows that the halt ran to its end after the
		// failed download.
		component.processHaltWithQuerys(null);
		assertEquals("the halt was processed: HALTREQ cleared", 0x80000006, ram.read32(MTB + 4));

		// Restores the pointer and bit 9 so that the second halt has the same work to do.
		ram.put(MTB, 0x10).put(MTB + 4, 0x80000206);
		ram.failing = true;
		try {
			component.processHaltWithQuerys(null);
			fail("the halt read nothing");
		} catch (IllegalStateException expected) {
		}
		ram.failing = false;
		// 32 bytes is twice the 16 below POSITION 0x10, which is more than the current pointer
		// covers, so the download still returns bytes kept from an earlier successful read.
		assertEquals(16 + 16, component.downloadBuffer(null).length);
	}

	/** Made without its constructor, which needs a debug session; every read request fails. */
	private static class FailingDsfRam extends DsfGdbRamAccess {
		FailingDsfRam() {
			super(null);
		}

		@Override
		public void readMemoryDsf(int address, int count, DataRequestMonitor<MIDataReadMemoryBytesInfo> rm) {
			// Every request completes at once with an ERROR status, so the caller sees a failed
			// read without any debug session.
			rm.setStatus(new Status(IStatus.ERROR, "test", "target not responding"));
			rm.done();
		}
	}

	@Test(timeout = 10000)
	public void aFailedDsfReadEndsTheHaltProcessing() throws Exception {
		MtbCoreSightComponent component = new MtbCoreSightComponent(MTB, mtb(0x10, 0x80000206, 0));
		// Unsafe.allocateInstance creates a FailingDsfRam without running any constructor, so
		// DsfGdbRamAccess is never initialised; the object then replaces the memory of the
		// component built on the map.
		Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		component.fMemory = (IRam) ((Unsafe) unsafe.get(null)).allocateInstance(FailingDsfRam.class);

		// ImmediateExecutor runs each step on this thread, and no assertion is needed: the test
		// passes if the call returns within the timeout after the first failed read.
		component.processHaltUsingPureDsf(new NullProgressMonitor(), ImmediateExecutor.getInstance(), null);
	}
}

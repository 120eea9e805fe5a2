/*
 * Builds MTB buffers of little-endian source and destination word pairs and cuts them into packets
 * with MtbDecompressor. Each test checks the PCs that MtbDecompressedData walks from each
 * destination to the next packet's source over the offline cache. Bit 0 of a destination word
 * marks a start packet, and bit 0 of a source word is the A bit of an exception return. The last
 * test takes over the cache lookups to see which PCs are requested and how answered lookups are
 * counted.
 */
package com.fenvavio.etmetb.decompress.mtb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvavio.etmetb.decompress.State;
import com.fenvavio.etmetb.disassembler.DisInstructionCache;
import com.fenvavio.etmetb.disassembler.InstructionCache;
import com.fenvavio.etmetb.disassembler.InstructionLite;
import com.fenvavio.etmetb.disassembler.InstructionRecord;
import com.fenvavio.etmetb.disassembler.mtb.ExceptionReturn;
import com.fenvavio.etmetb.disassembler.mtb.MtbDecompressedData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;
import org.junit.Test;

/**
 * An MTB buffer cut into packets by MtbDecompressor and turned into the executed instructions by
 * MtbDecompressedData, over an offline instruction cache holding the code at 0x000-0x3FF: 16-bit
 * instructions everywhere except a 32-bit BL at 0x104.
 */
public class MtbDecompressorTest {

	private static final int A_BIT = 1;
	private static final int S_BIT = 1;

	private static DisInstructionCache offlineCache() {
		return new DisInstructionCache(codeImage(), null);
	}

	private static IMemento codeImage() {
		byte[] code = new byte[1024];
		// Bytes 00 F0 00 F8 at 0x104 form the halfwords 0xF000 and 0xF800, the 32-bit BL; the
		// zeros everywhere else decode as 16-bit instructions, so the walk steps by 2 except at
		// 0x104.
		code[0x104] = 0x00;
		code[0x105] = (byte) 0xF0;
		code[0x106] = 0x00;
		code[0x107] = (byte) 0xF8;
		XMLMemento root = XMLMemento.createWriteRoot("capture");
		IMemento block = root.createChild("InstructionCache").createChild("MemoryBlock");
		block.putInteger("Address", 0);
		block.putTextData(InstructionCache.encodeBytes(code));
		root.createChild(DisInstructionCache.TAG_DISASSEMBLER_CACHE);
		return root;
	}

	/** The buffer as the MTB writes it: per packet the source word, then the destination word. */
	private static byte[] buffer(int... words) {
		// Little-endian, as the words sit in target memory; an odd word count leaves a last word
		// with no partner.
		ByteBuffer b = ByteBuffer.allocate(words.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int w : words) {
			b.putInt(w);
		}
		return b.array();
	}

	private static MtbDecompressedData decode(byte[] buffer) {
		MtbDecompressor decompressor = new MtbDecompressor(new State());
		decompressor.decompress(buffer, null);
		return new MtbDecompressedData(offlineCache(), decompressor.getPackets());
	}

	private static int[] pcs(MtbDecompressedData data) {
		InstructionLite[] insts = data.getInstructions();
		int[] pcs = new int[insts.length];
		for (int i = 0; i < insts.length; i++) {
			assertEquals(i, insts[i].getIndex());
			pcs[i] = insts[i].getPc();
		}
		return pcs;
	}

	@Test
	public void bufferDecodesToExecutedInstructions() {
		MtbDecompressor decompressor = new MtbDecompressor(new State());
		decompressor.decompress(buffer(
				0x300, 0x100 | S_BIT,  // trace starts at 0x100
				0x108, 0x200,          // 0x100..0x108 ran, branch to 0x200
				0x202, 0x100,          // 0x200..0x202 ran, branch back
				0x0BAD), null);        // a trailing part shorter than a packet
		// Seven words make three packets: the seventh word, 0x0BAD, is dropped.
		assertEquals(3, decompressor.getPackets().size());
		MtbTracePacket first = (MtbTracePacket) decompressor.getPackets().get(0);
		assertEquals(0x100, first.getDestinationAddress());
		assertTrue(first.isStartPacket());

		MtbDecompressedData data = new MtbDecompressedData(offlineCache(), decompressor.getPackets());

		// From destination 0x100 to source 0x108 the walk gives 0x100, 0x102, then the four-byte
		// BL at 0x104, so 0x106 never appears, then 0x108. The last destination 0x100 has no later
		// source, so nothing follows it.
		assertArrayEquals(new int[] { 0x100, 0x102, 0x104, 0x108, 0x200, 0x202 }, pcs(data));
		assertTrue(data.getPackInfoString(0).contains("Start of sequence"));
	}

	@Test
	public void exceptionReturnPacketAddsNoInstructions() {
		MtbDecompressedData data = decode(buffer(
				0x200, 0x100,                  // at 0x100
				0x102, 0xFFFFFFF8,             // 0x100..0x102 ran, then BX to EXC_RETURN (bit 0 is S)
				0xFFFFFFF9 | A_BIT, 0x104,     // the return itself (A set), back to 0x104
				0x108, 0x300));                // 0x104..0x108 ran
		// The walk from 0x100 stops at 0x102, because the EXC_RETURN values are not code; the
		// return packet's destination 0x104 starts the walk again, up to source 0x108.
		assertArrayEquals(new int[] { 0x100, 0x102, 0x104, 0x108 }, pcs(data));
		// Index 2, the first instruction after the return, carries the return packet.
		assertTrue(data.getPackInfoString(2).contains(ExceptionReturn.B1001.description));
	}

	@Test
	public void startPacketRestartsTheSequence() {
		MtbDecompressedData data = decode(buffer(
				0x200, 0x100,           // at 0x100
				0x102, 0x200,           // 0x100..0x102 ran
				0x210, 0x100 | S_BIT,   // trace stopped and restarted at 0x100: nothing between
				0x100, 0x300));         // 0x100 ran
		// The packet with S set restarts at 0x100, so 0x200 up to 0x210 is never walked and
		// nothing lies between 0x102 and the second 0x100.
		assertArrayEquals(new int[] { 0x100, 0x102, 0x100 }, pcs(data));
		// 0x102 gets no packet, so its info is null.
		assertNull(data.getPackInfo(1));
		assertTrue(data.getPackInfoString(2).contains("Start of sequence"));
	}

	@Test
	public void tracedPcsAreRequestedFromTheCacheAndCounted() {
		final Set<Integer> requested = new TreeSet<>();
		final List<DataRequestMonitor<InstructionRecord>> pending = new ArrayList<>();
		// The overridden lookup records each address and keeps its monitor unanswered, so the test
		// decides when answers arrive.
		DisInstructionCache cache = new DisInstructionCache(codeImage(), null) {
			@Override
			public void getInstructionRecord(int address, DataRequestMonitor<InstructionRecord> monitor) {
				requested.add(address);
				pending.add(monitor);
			}
		};
		MtbDecompressor decompressor = new MtbDecompressor(new State());
		// Four packets walk 0x100 to 0x108, 0x200 to 0x202, and 0x100 to 0x102 again; the TreeSet
		// keeps the repeated PCs once.
		decompressor.decompress(buffer(0x200, 0x100, 0x108, 0x200, 0x202, 0x100, 0x102, 0x300), null);
		MtbDecompressedData data = new MtbDecompressedData(cache, decompressor.getPackets());

		assertEquals(new TreeSet<>(Arrays.asList(0x100, 0x102, 0x104, 0x108, 0x200, 0x202)), requested);
		// nothing has answered yet: Save Table warns that the disassembly is incomplete
		assertEquals(0, data.cacheProcessedAllInstructions());
		for (DataRequestMonitor<InstructionRecord> monitor : pending) {
			// Completing every held monitor answers all lookups, which moves the count from 0 to
			// 100.
			monitor.done();
		}
		assertEquals(100, data.cacheProcessedAllInstructions());
	}
}

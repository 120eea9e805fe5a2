/*
 * Runs ETMv3 byte streams through the whole decoding path. decode() puts ETMCR, ETMCCR and ETMIDR
 * into a MapRam and reads them into StateFromRegisters. It then adds Features and an instruction
 * factory over the saved code image, splits the bytes into packets with ETM_3_Decompressor, and
 * builds DecompressedData from the state and the packets. Each test checks the traced PCs and
 * atoms, the packets attached to each instruction index, and values such as timestamps, context
 * IDs and trigger indices.
 */
package com.fenvavio.etmetb.decompress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenvavio.etmetb.capture.MapRam;
import com.fenvavio.etmetb.configure.Features;
import com.fenvavio.etmetb.constants.Atom;
import com.fenvavio.etmetb.constants.etm.ETM_COUNTS;
import com.fenvavio.etmetb.constants.etm.ETM_FEATURES;
import com.fenvavio.etmetb.constants.targets.Target;
import com.fenvavio.etmetb.disassembler.DecompressedData;
import com.fenvavio.etmetb.disassembler.DecompressedDataFactory;
import com.fenvavio.etmetb.disassembler.DisInstructionCache;
import com.fenvavio.etmetb.disassembler.InstructionCache;
import com.fenvavio.etmetb.disassembler.InstructionFactory;
import com.fenvavio.etmetb.disassembler.InstructionLite;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;
import org.junit.Test;

/**
 * ETMv3 trace of a Cortex-M3 (ETMv3.4, alternative branch encoding) decoded as the capture does it:
 * the state read from the ETM registers, instructions from an offline (saved) instruction cache,
 * then DecompressedData. The code image is Thumb:
 * 0x100 MOVS r0,#0; 0x102 ADDS r0,#1; 0x104 BX lr; 0x13C CMP r0,#1; 0x13E BEQ 0x13C;
 * 0x140 BL 0x148; 0x148 BNE 0x14E; 0x200 MOVS r0,#0.
 */
public class Etm3DecompressionTest {

	private static final int ETM = 0xE0041000;
	/**
	 * ETMCR values: bit 12 turns on cycle accuracy, and the field at bits 15:14 holds the context
	 * ID size, here 2 for two bytes.
	 */
	private static final int CYCLE_ACCURATE = 1 << 12, CONTEXT_ID_2_BYTES = 2 << 14;

	/**
	 * A-sync: five 0x00 bytes closed by 0x80.
	 */
	private static final int[] ASYNC = { 0, 0, 0, 0, 0, 0x80 };
	/** I-sync, reason "tracing enabled", Thumb, address 0x100. */
	private static final int[] ISYNC_100 = { 0x08, 0x21, 0x01, 0x01, 0, 0 };

	/**
	 * The raw packets of the latest decode() call, including error packets before the first sync
	 * that DecompressedData attaches to no instruction.
	 */
	private List<Packet> packets;

	/** Decodes the bytes behind ETMCR = etmcr, with the given ETM features, into DecompressedData. */
	private DecompressedData decode(int etmcr, EnumSet<ETM_FEATURES> etmFeatures, int[]... parts) throws Exception {
		// ETMCCR 0x8C802000 has bit 31 set, so ETMIDR is read, and ETMIDR 0x4114F243 gives ETMv3.4
		// with the alternative branch encoding; only ETMCR changes between tests.
		MapRam ram = new MapRam().put(ETM, etmcr).put(ETM + 4, 0x8C802000).put(ETM + 0x1E4, 0x4114F243);
		StateFromRegisters state = new StateFromRegisters(ram, ETM);
		// The instance-initializer block sets target to GENERIC_M3 after the Features constructor
		// has run.
		state.setFeatures(new Features(2, 4, etmFeatures, new HashMap<ETM_COUNTS, Integer>(), null, null) {
			{
				target = Target.GENERIC_M3;
			}
		});
		state.setInstructionFactory(new InstructionFactory(savedCodeImage()));
		ETM_3_Decompressor decompressor = new ETM_3_Decompressor(state);
		decompressor.decompress(bytes(parts), null);
		packets = decompressor.getPackets();
		return DecompressedDataFactory.getDecompressedData(state, packets);
	}

	private DecompressedData decode(int etmcr, int[]... parts) throws Exception {
		// Only ETMIDR_PRESENT is set, so timestamping stays off.
		return decode(etmcr, EnumSet.of(ETM_FEATURES.ETMIDR_PRESENT), parts);
	}

	/** The code image as a saved capture holds it: one 1 KB memory block and no disassembly. */
	private static IMemento savedCodeImage() {
		// Bytes that thumb() does not write stay 0, and the block at address 0 covers 0x000-0x3FF,
		// which reaches 0x200.
		byte[] code = new byte[1024];
		thumb(code, 0x100, 0x2000, 0x3001, 0x4770);
		// 0xF000 0xF802 at 0x140 is the 32-bit BL to 0x148, so a trace that steps past 0x140
		// continues at 0x148.
		thumb(code, 0x13C, 0x2801, 0xD0FD, 0xF000, 0xF802);
		thumb(code, 0x148, 0xD101);
		thumb(code, 0x200, 0x2000);
		XMLMemento memento = XMLMemento.createWriteRoot("Capture");
		IMemento block = memento.createChild("InstructionCache").createChild("MemoryBlock");
		block.putInteger("Address", 0);
		block.putTextData(InstructionCache.encodeBytes(code));
		memento.createChild(DisInstructionCache.TAG_DISASSEMBLER_CACHE);
		return memento;
	}

	/**
	 * Stores each halfword low byte first and advances two bytes per halfword: 0x2801 at 0x13C
	 * puts 0x01 at 0x13C and 0x28 at 0x13D.
	 */
	private static void thumb(byte[] image, int address, int... halfwords) {
		for (int h : halfwords) {
			image[address++] = (byte) h;
			image[address++] = (byte) (h >>> 8);
		}
	}

	/**
	 * Concatenates the parts in order, after a first loop that only sizes the array; the cast
	 * keeps the low 8 bits, so 0x80 becomes a negative byte with the same bits.
	 */
	private static byte[] bytes(int[]... parts) {
		int n = 0;
		for (int[] p : parts) {
			n += p.length;
		}
		byte[] data = new byte[n];
		int i = 0;
		for (int[] p : parts) {
			for (int b : p) {
				data[i++] = (byte) b;
			}
		}
		return data;
	}

	private static int[] b(int... bytes) {
		return bytes;
	}

	/**
	 * PCs are compared as strings so that a failure prints both whole arrays; each instruction's
	 * index must equal its position.
	 */
	private static void assertTrace(DecompressedData data, int[] pcs, Atom... atoms) {
		InstructionLite[] instructions = data.getInstructions();
		int[] actualPcs = new int[instructions.length];
		Atom[] actualAtoms = new Atom[instructions.length];
		for (int i = 0; i < instructions.length; i++) {
			actualPcs[i] = instructions[i].getPc();
			actualAtoms[i] = instructions[i].getAtom();
			assertEquals(i, instructions[i].getIndex());
		}
		assertEquals(Arrays.toString(pcs), Arrays.toString(actualPcs));
		assertArrayEquals(atoms, actualAtoms);
	}

	private static Class<?>[] classes(Packet[] packets) {
		Class<?>[] result = new Class<?>[packets.length];
		for (int i = 0; i < packets.length; i++) {
			result[i] = packets[i].getClass();
		}
		return result;
	}

	private static final Atom E = Atom.E, N = Atom.N;

	/**
	 * 0x3D is a one-byte branch: bit 0 marks a branch packet, bit 7 clear ends it, and bits 6:1
	 * hold 0x1E, giving address bits 6:1 of 0x3C. The bits above come from the last address 0x104,
	 * which gives 0x13C.
	 */
	@Test
	public void syncPHeadersAndBranchAddressGiveTheExecutedInstructions() throws Exception {
		// 3 E; trigger; branch to 0x13C (one byte: address bits 6:1); 3 E
		DecompressedData data = decode(0, ASYNC, ISYNC_100, b(0x8C, 0x0C, 0x3D, 0x8C));

		// After BX lr, the three E atoms run CMP at 0x13C, BEQ at 0x13E taken back to 0x13C, and
		// 0x13C again.
		assertTrace(data, new int[] { 0x100, 0x102, 0x104, 0x13C, 0x13E, 0x13C }, E, E, E, E, E, E);
		assertArrayEquals(new Class<?>[] { ASyncPacket.class, ISyncPacket.class }, classes(data.getPackInfo(0)));
		// the branch packet belongs to the branch (BX lr), the trigger to the instruction after it
		assertEquals(0x13C, ((BranchAddressPacket) data.getPackInfo(2)[0]).getAddress());
		assertArrayEquals(new Class<?>[] { TriggerPacket.class }, classes(data.getPackInfo(3)));
		// Index 4 carries no packets, so getPackInfo gives null, not an empty array.
		assertNull(data.getPackInfo(4));
		assertEquals(Arrays.asList(3), data.getTriggerIndices());
		assertEquals(0, data.getFirstASync());
		assertEquals(0, data.getFirstISyncAfterASync());
		// every instruction was looked up in the offline cache
		assertEquals(100, data.cacheProcessedAllInstructions());
	}

	/**
	 * The I-sync is ISYNC_100 with the first address byte 0x3D instead of 0x01: the address bytes
	 * are little-endian with bit 0 set for Thumb, so 0x13D gives 0x13C.
	 */
	@Test
	public void notExecutedAtomsAndFormat2PHeadersStepPastConditionalBranches() throws Exception {
		// I-sync at 0x13C; format 1 "E N"; format 2 "E N"; a trigger after the last instruction
		DecompressedData data = decode(0, ASYNC, b(0x08, 0x21, 0x3D, 0x01, 0, 0), b(0xC4, 0x86, 0x0C));

		// BEQ not taken falls through to the 32-bit BL, whose target follows; BNE not taken
		assertTrace(data, new int[] { 0x13C, 0x13E, 0x140, 0x148 }, E, N, E, N);
		assertEquals(Arrays.asList(3), data.getTriggerIndices());
		// The trigger 0x0C follows the last atom, so it lands on index 3, after an InfoPacket.
		Packet[] last = data.getPackInfo(3);
		assertEquals(2, last.length);
		assertTrue(last[0] instanceof InfoPacket);
		assertTrue(last[1] instanceof TriggerPacket);
	}

	@Test
	public void branchWithExceptionInformationCarriesTheExceptionNumber() throws Exception {
		// branch to 0x200 with E set in its last address byte, then exception bytes for number 24
		DecompressedData data = decode(0, ASYNC, ISYNC_100, b(0x8C, 0x81, 0x44, 0x90, 0x01, 0x84));

		// The second branch byte 0x44 has bit 6 as the exception flag and 0x04 in its low bits,
		// which become address bits 0x04 << 7 = 0x200; 0x81 leaves bits 6:1 zero.
		assertTrace(data, new int[] { 0x100, 0x102, 0x104, 0x200 }, E, E, E, E);
		BranchAddressPacket branch = (BranchAddressPacket) data.getPackInfo(2)[0];
		assertTrue(branch.hasException());
		// No EEE field is decoded; the exception number comes from the bytes after the address.
		assertNull(branch.getEEEfield());
		assertEquals(24, branch.getException().getExceptionID());
		assertEquals(false, branch.getException().isNS());
		assertEquals(0, branch.getException().getResume());
	}

	@Test
	public void cycleAccuratePHeadersSkipWaitAtoms() throws Exception {
		// I-sync with cycle count 5; format 0 (W); format 1 (WE WE); format 3 (W W E); branch to
		// 0x13C; format 2 (W E N); format 4 (E)
		DecompressedData data = decode(CYCLE_ACCURATE, ASYNC, b(0x70, 0x05, 0x21, 0x01, 0x01, 0, 0),
				b(0x80, 0x88, 0xE4, 0x3D, 0x86, 0x92));

		// Only E and N atoms make instructions and W atoms make none, so the headers give 3 E
		// before the branch and E N E after it.
		assertTrace(data, new int[] { 0x100, 0x102, 0x104, 0x13C, 0x13E, 0x140 }, E, E, E, E, N, E);
		// Header 0x70 opens an I-sync with a cycle count, here the byte 0x05 right after the
		// header.
		assertEquals(5, ((ISyncPacket) data.getPackInfo(0)[1]).getCycleCount());
	}

	@Test
	public void timestampsDecodeGrayOrNaturalAndBuildOnThePreviousOne() throws Exception {
		// 2 E; timestamp bytes 85 01; 1 E; timestamp byte 0A (replaces the low 7 bits only)
		int[][] trace = { ASYNC, ISYNC_100, b(0x88, 0x42, 0x85, 0x01, 0x84, 0x42, 0x0A) };

		DecompressedData natural = decode(0, EnumSet.of(ETM_FEATURES.TIMESTAMPING_IMPLEMENTED,
				ETM_FEATURES.TIMESTAMP_NATUAL_ENCODING), trace);
		// A timestamp is held by the instruction traced just before it: index 1 is 0x102, the
		// second of the two E atoms, so index 0 has none.
		assertNull(natural.getTimeStamp(0));
		// Natural: 0x85 0x01 gives 0x05 | 0x01 << 7 = 0x85; the later byte 0x0A keeps the bits
		// above bit 6 of 0x85, giving 0x8A.
		assertEquals(0x85, natural.getTimeStamp(1).getTimestamp());
		assertEquals(0x8A, natural.getTimeStamp(2).getTimestamp());
		assertSame(natural.getTimeStamp(1), natural.getFirstTimeStamp());

		// In Gray encoding each binary bit is the XOR of its gray bit and all gray bits above it:
		// 1000_0101 becomes 1111_1001, and 1000_1010 becomes 1111_0011.
		DecompressedData gray = decode(0, EnumSet.of(ETM_FEATURES.TIMESTAMPING_IMPLEMENTED), trace);
		assertEquals(0xF9, gray.getTimeStamp(1).getTimestamp()); // gray 1000_0101
		assertEquals(0xF3, gray.getTimeStamp(2).getTimestamp()); // gray 1000_1010
	}

	@Test
	public void contextIdsComeFromTheISyncAndContextIdPackets() throws Exception {
		// 2-byte context ID 0x1234 in the I-sync; 1 E; context ID packet 0x5678; 1 E
		DecompressedData data = decode(CONTEXT_ID_2_BYTES, ASYNC, b(0x08, 0x34, 0x12, 0x21, 0x01, 0x01, 0, 0),
				b(0x84, 0x6E, 0x78, 0x56, 0x84));

		assertTrace(data, new int[] { 0x100, 0x102 }, E, E);
		// The two context ID bytes 0x34 0x12 come little-endian between the header 0x08 and the
		// byte 0x21; 0x6E opens a context ID packet carrying 0x78 0x56.
		ISyncPacket isync = (ISyncPacket) data.getPackInfo(0)[1];
		assertEquals(0x1234, isync.getContextID());
		assertEquals(0x100, isync.getInstructionAddress());
		// The context ID packet is listed with 0x102, the instruction traced after it, while
		// timestamps go with the instruction before.
		assertEquals(0x5678, ((ContextIDPacket) data.getPackInfo(1)[0]).getContextID());
	}

	@Test
	public void aSyncEndingInASingleBitLeavesTheNextPacketWhole() throws Exception {
		// the A-sync ends in 0x40 (one alignment bit) instead of 0x80; the I-sync follows at once
		DecompressedData data = decode(0, b(0, 0, 0, 0, 0, 0x40), ISYNC_100, b(0x84));

		assertTrace(data, new int[] { 0x100 }, E);
		assertEquals(1, ((ASyncPacket) packets.get(0)).getAlignmentOffset());
	}

	@Test
	public void badBytesBeforeSyncBecomeErrorPacketsAndAtomsWaitForAnAddress() throws Exception {
		// an A-sync with too few zeros, an empty P-header, an E atom before any address, then sync
		DecompressedData data = decode(0, b(0, 0, 0x80, 0x84), ASYNC, ISYNC_100, b(0x84));

		// The four bad bytes come out as two error packets and two P-headers. The E atom in 0x84
		// has no address yet, so only the atom after the I-sync makes an instruction.
		assertArrayEquals(new Class<?>[] { ErrorParsingPacket.class, ErrorParsingPacket.class,
				PHeaderPacketWrapper.class, PHeaderPacketWrapper.class, ASyncPacket.class, ISyncPacket.class,
				PHeaderPacketWrapper.class }, classes(packets.toArray(new Packet[0])));
		assertTrue(packets.get(0).toString().contains("too few 0x00 bytes"));
		assertTrace(data, new int[] { 0x100 }, E);
		// errors before the first sync are not shown with any instruction
		assertArrayEquals(new Class<?>[] { ASyncPacket.class, ISyncPacket.class }, classes(data.getPackInfo(0)));
	}
}

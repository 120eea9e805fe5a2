/*
 * Round-trips ETMv3 packets. Each test builds a packet from a State with a generator
 * (compressAddress, generate, generatePacket or BranchAddressPacketArmEEE). It decodes the packet
 * at offset 0 against a second State set up the same way, then checks the value and that getOffset
 * equals the packet length, which means the decoder used exactly the generated bytes. Decoding
 * also updates its State (instruction set, PC, modes, last timestamp), and several tests check
 * that.
 */
package com.fenvavio.etmetb.decompress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvavio.etmetb.configure.Features;
import com.fenvavio.etmetb.constants.EeeFieldEncoding;
import com.fenvavio.etmetb.constants.ISyncReason;
import com.fenvavio.etmetb.constants.InstructionSet;
import com.fenvavio.etmetb.constants.etm.ETM_COUNTS;
import com.fenvavio.etmetb.constants.etm.ETM_FEATURES;
import com.fenvavio.etmetb.generator.BranchAddressPacketArmEEE;

import java.util.EnumSet;
import java.util.HashMap;

import org.junit.Test;

/**
 * Each generated ETMv3 packet decodes back to the value it was made from, using the whole packet.
 */
public class PacketEncodersTest {

	/**
	 * Sets the instruction set, the last address that compressed branch addresses are relative to,
	 * and the branch encoding, true for the alternative one; a null set is later filled in by
	 * decoding an I-sync.
	 */
	private static State state(InstructionSet set, int lastAddress, boolean alternativeEncoding) {
		State s = new State();
		s.setInstructionSet(set);
		s.setLastAddress(lastAddress);
		s.setBranchEncoding(alternativeEncoding);
		return s;
	}

	@Test
	public void compressedBranchAddressesDecodeAgainstTheLastAddress() {
		int last = 0x08000100;
		// changes up to bit 6, 13, 18, 25, 27 and 28
		int[] thumbTargets = { 0x08000120, 0x08002100, 0x08042100, 0x0A000100, 0x00000100, 0x18000100 };
		for (boolean alternative : new boolean[] { false, true }) {
			for (int target : thumbTargets) {
				assertBranchRoundTrip(InstructionSet.THUMB, last, alternative, target);
			}
			// For ARM, 0x80000100 changes the top bit; the odd Jazelle target needs bit 0 kept as
			// an address bit.
			assertBranchRoundTrip(InstructionSet.ARM, last, alternative, 0x08000140);
			assertBranchRoundTrip(InstructionSet.ARM, last, alternative, 0x80000100);
			assertBranchRoundTrip(InstructionSet.JAZELLE, last, alternative, 0x90000123);
		}
	}

	private static void assertBranchRoundTrip(InstructionSet set, int last, boolean alternative, int target) {
		String what = String.format("%s %s 0x%08x", set, alternative ? "alternative" : "original", target);
		// The encoder and the decoder get separate States with the same last address, so nothing
		// the encoder sets can help the decoder.
		byte[] packet = BranchAddressPacket.compressAddress(target, state(set, last, alternative));
		BranchAddressPacket decoded = new BranchAddressPacket(packet, 0, state(set, last, alternative));
		assertEquals(what, target, decoded.getAddress());
		assertEquals(what, packet.length, decoded.getOffset());
		assertEquals(what, set, decoded.getInstructionSet());
		// A plain branch must decode with no exception, whatever its length.
		assertFalse(what, decoded.hasException());
	}

	@Test
	public void eeeBranchPacketsAlwaysCarryTheFiveAddressBytes() {
		// a target near the last address, no exception flag: the EEE byte still needs the fifth byte
		for (boolean alternative : new boolean[] { false, true }) {
			// Built with last address 0x08000100 and FIQ as the EEE field; the decoder gets its
			// own State with the same values.
			byte[] packet = new BranchAddressPacketArmEEE(0x08000104, false, InstructionSet.ARM,
					state(InstructionSet.ARM, 0x08000100, alternative), true, EeeFieldEncoding.FIQ).getPacket();
			BranchAddressPacket decoded = new BranchAddressPacket(packet, 0, state(InstructionSet.ARM, 0x08000100, alternative));
			assertEquals(5, decoded.getOffset());
			assertEquals(0x08000104, decoded.getAddress());
			assertEquals(EeeFieldEncoding.FIQ, decoded.getEEEfield());
			assertTrue(decoded.isExceptionCancelling());
		}
	}

	@Test
	public void iSyncPacketsDecodeToAddressReasonStateAndContext() {
		State s = state(InstructionSet.THUMB, 0, false);
		// Context ID size 3 carries the full 32-bit 0xCAFEF00D. The decoding State d must use the
		// same size, because the size decides how many context ID bytes the I-sync holds.
		s.setHypervisorMode(true);
		s.setInNonSecureState(true);
		s.setContextIDsize(3);
		s.setCurrentContextID(0xCAFEF00D);
		// d starts with no instruction set or PC; the asserts after decoding show that the I-sync
		// supplies them, along with the hypervisor and non-secure flags.
		State d = state(null, 0, false);
		d.setContextIDsize(3);
		// The arguments after the State are the cycle count, the reason, the LSiP flag, the
		// instruction address and the load/store instruction address, as the cycle-accurate case
		// below confirms.
		byte[] packet = ISyncPacket.generate(s, 0, ISyncReason.TRACING_RESTART_AFTER_OVERFLOW, false, 0x08002000, 0);
		ISyncPacket isync = new ISyncPacket(packet, 0, d);
		assertEquals(packet.length, isync.getOffset());
		assertEquals(0x08002000, isync.getInstructionAddress());
		assertEquals(ISyncReason.TRACING_RESTART_AFTER_OVERFLOW, isync.getReason());
		assertEquals(0xCAFEF00D, isync.getContextID());
		assertEquals(InstructionSet.THUMB, d.getInstructionSet());
		assertEquals(Integer.valueOf(0x08002000), d.getPc());
		assertTrue(d.inHypervisorMode());
		assertTrue(d.isInNonSecureState());

		// cycle accurate: header 0x70 and a cycle count; LSiP: the load/store address, then the
		// instruction address as a branch packet
		State ca = state(InstructionSet.THUMB, 0, false);
		ca.setCycleAccurate(true);
		packet = ISyncPacket.generate(ca, 300, ISyncReason.PERIODIC_I_SYNC, true, 0x08002010, 0x08002000);
		isync = new ISyncPacket(packet, 0, state(null, 0, false));
		// packet[0] is a byte; 0x70 is below 0x80, so it compares equal as a positive number.
		assertEquals(0x70, packet[0]);
		assertEquals(packet.length, isync.getOffset());
		assertEquals(300, isync.getCycleCount());
		assertTrue(isync.getLSiP());
		assertEquals(0x08002000, isync.getDataInstructionAddress());
		assertEquals(0x08002010, isync.getInstructionAddress());

		// Jazelle: bit 0 is an address bit
		State jazelle = state(null, 0, false);
		// Only the decoder's jazelle State is checked for the instruction set that the I-sync
		// gives it.
		packet = ISyncPacket.generate(state(InstructionSet.JAZELLE, 0, false), 0, ISyncReason.PERIODIC_I_SYNC, false,
				0x08002001, 0);
		assertEquals(0x08002001, new ISyncPacket(packet, 0, jazelle).getInstructionAddress());
		assertEquals(InstructionSet.JAZELLE, jazelle.getInstructionSet());
	}

	@Test
	public void cycleCountsAndContextIdsDecodeToTheirValue() {
		// 0xFFFFFFFFL is the largest 32-bit count, held in a long so that it stays positive.
		for (long count : new long[] { 0, 200, 0xFFFFFFFFL }) {
			byte[] packet = CycleCountPacket.generate(count);
			CycleCountPacket decoded = new CycleCountPacket(packet, 0, new State());
			assertEquals(count, decoded.getCycleCount());
			assertEquals(packet.length, decoded.getOffset());
		}

		// Each size is filled: ids[1] needs one byte, ids[2] two and ids[3] four; ids[0] is never
		// used.
		int[] ids = { 0, 0xAB, 0xBEEF, 0xCAFEF00D };
		for (int size = 1; size <= 3; size++) {
			State s = new State();
			s.setContextIDsize(size);
			byte[] packet = ContextIDPacket.generatePacket(ids[size], size);
			ContextIDPacket decoded = new ContextIDPacket(packet, 0, s);
			assertEquals(ids[size], decoded.getContextID());
			assertEquals(packet.length, decoded.getOffset());
		}
		try {
			ContextIDPacket.generatePacket(1, 0);
			fail("no context ID packet exists when the context ID size is 0");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void vmidsDecodeToTheirValue() {
		// 200 is above 0x7F, so a decoder that sign-extended the byte would give -56.
		for (int vmid : new int[] { 42, 200 }) {
			assertEquals(vmid, new VMIDpacket(VMIDpacket.generate(vmid), 0, new State()).getVMID());
		}
	}

	@Test
	public void timestampsDecodeAgainstTheLastTimestamp() {
		// Covers the default Gray encoding, natural encoding with the R bit set, and 64-bit values
		// in both encodings; 0 to 0xF000000000000001 changes both the top and the bottom bits, so
		// the packet must carry the whole value.
		assertTimestampRoundTrip(EnumSet.noneOf(ETM_FEATURES.class), 1000, 1005, false);
		assertTimestampRoundTrip(EnumSet.of(ETM_FEATURES.TIMESTAMP_NATUAL_ENCODING), 0x123456789AL, 0x1234567A00L, true);
		assertTimestampRoundTrip(EnumSet.of(ETM_FEATURES.TIMESTAMP_64_BIT), 0, 0xF000000000000001L, false);
		assertTimestampRoundTrip(EnumSet.of(ETM_FEATURES.TIMESTAMP_64_BIT, ETM_FEATURES.TIMESTAMP_NATUAL_ENCODING),
				0xF000000000000001L, 0xF000000000000002L, false);
	}

	/**
	 * The generator and the decoder each get a fresh State with the same last timestamp, and the
	 * decoder's State must end up holding the new value.
	 */
	private static void assertTimestampRoundTrip(EnumSet<ETM_FEATURES> features, long last, long value, boolean rBit) {
		byte[] packet = TimeStampPacket.generate(timestampState(features, last), value, rBit);
		State d = timestampState(features, last);
		TimeStampPacket decoded = new TimeStampPacket(packet, 0, d);
		String what = features + " " + Long.toHexString(value);
		assertEquals(what, value, decoded.getTimestamp());
		assertEquals(what, packet.length, decoded.getOffset());
		assertEquals(what, rBit, decoded.rBit);
		assertEquals(what, value, d.getLastTimeStamp());
	}

	private static State timestampState(EnumSet<ETM_FEATURES> features, long last) {
		// Adds to the caller's set, so both States built from one set see the same features; the
		// second add changes nothing.
		features.add(ETM_FEATURES.TIMESTAMPING_IMPLEMENTED);
		State s = new State();
		s.setFeatures(new Features(2, 5, features, new HashMap<ETM_COUNTS, Integer>(), null, null));
		s.setLastTimeStamp(last);
		return s;
	}
}

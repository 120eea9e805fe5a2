/*
 * Checks ThumbDecode.decode, which gives the address after one Thumb instruction from its bytes,
 * its PC and the trace atom. With an E atom a branch goes to its target, and with an N atom it
 * goes to the next instruction, while non-branches step by their size.
 */
package com.fenvavio.etmetb.disassembler;

import static org.junit.Assert.assertEquals;

import com.fenvavio.etmetb.constants.Atom;

import org.junit.Test;

/**
 * Next PC of Thumb instructions (ARMv7-M encodings). A 32-bit instruction's result has bit 0 set.
 */
public class ThumbDecodeTest {

	private static final Atom E = Atom.E, N = Atom.N;

	/** The next PC after the instruction made of the given halfwords (first halfword first). */
	private static int next(int pc, Atom atom, int... halfwords) {
		// Halfwords are stored little-endian, low byte first; for a 16-bit instruction the last
		// two bytes stay zero.
		byte[] bytes = new byte[4];
		for (int i = 0; i < halfwords.length; i++) {
			bytes[2 * i] = (byte) halfwords[i];
			bytes[2 * i + 1] = (byte) (halfwords[i] >>> 8);
		}
		return ThumbDecode.decode(bytes, atom, pc);
	}

	@Test
	public void sixteenBitBranchesGoToTheirTargetOnlyWhenExecuted() {
		// Targets are PC + 4 + offset: 0xE002 has imm11 2 and offset 4, so 0x1000 + 4 + 4 =
		// 0x1008; 0xD1FD has imm8 -3 and offset -6, so 0x1004 - 6 = 0x0FFE.
		assertEquals("B .", 0x1000, next(0x1000, E, 0xE7FE));
		assertEquals("B forward", 0x1008, next(0x1000, E, 0xE002));
		assertEquals("B, N atom", 0x1002, next(0x1000, N, 0xE002));
		assertEquals("BEQ forward taken", 0x100A, next(0x1000, E, 0xD003));
		assertEquals("BNE backward taken", 0x0FFE, next(0x1000, E, 0xD1FD));
		assertEquals("BEQ not taken", 0x1002, next(0x1000, N, 0xD003));
		assertEquals("CBZ r0, +2", 0x1006, next(0x1000, E, 0xB108));
		// In 0xB308 bit 9 (i) is set, so the offset i:imm5:0 is 0x40 + 2 = 0x42, giving 0x1004 +
		// 0x42.
		assertEquals("CBZ with i bit, +0x42", 0x1046, next(0x1000, E, 0xB308));
		assertEquals("CBNZ r0, +6", 0x100A, next(0x1000, E, 0xB918));
		assertEquals("CBZ not taken", 0x1002, next(0x1000, N, 0xB108));
	}

	@Test
	public void thirtyTwoBitBranchesAreFlaggedAndSignExtended() {
		assertEquals("B.W +4", 0x1008 | 1, next(0x1000, E, 0xF000, 0xB802));
		assertEquals("B.W -0x1000", 0x1004 | 1, next(0x2000, E, 0xF7FF, 0xB800));
		assertEquals("BL +4", 0x1008 | 1, next(0x1000, E, 0xF000, 0xF802));
		assertEquals("BEQ.W +0x100", 0x1104 | 1, next(0x1000, E, 0xF000, 0x8080));
		assertEquals("BNE.W -0x100", 0x0F04 | 1, next(0x1000, E, 0xF47F, 0xAF80));
		assertEquals("BEQ.W not taken", 0x1004 | 1, next(0x1000, N, 0xF000, 0x8080));
	}

	@Test
	public void otherInstructionsStepBySize() {
		assertEquals("MOVS", 0x1002, next(0x1000, E, 0x2000));
		// A 0xD prefix with condition 0xF is SVC and with 0xE is UDF, not a conditional branch, so
		// both step by two.
		assertEquals("SVC", 0x1002, next(0x1000, E, 0xDF00));
		assertEquals("MOV.W (11110, hw2 bit 15 clear)", 0x1004 | 1, next(0x1000, E, 0xF04F, 0x0000));
		assertEquals("LDM.W (11101)", 0x1004 | 1, next(0x1000, E, 0xE8BD, 0x0030));
		assertEquals("LDR.W (11111)", 0x1004 | 1, next(0x1000, E, 0xF8D0, 0x1000));
		assertEquals("UDF (permanently undefined, e.g. a trap)", 0x1002, next(0x1000, E, 0xDEFE));
	}
}

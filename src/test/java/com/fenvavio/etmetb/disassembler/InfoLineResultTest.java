/*
 * Checks how InfoLineResult reads GDB text: a "starts at address" answer gives success and its
 * line number, while the out-of-range message, though it also names a line, gives no success and
 * line -1.
 */
package com.fenvavio.etmetb.disassembler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * GDB's answers to "info line *ADDR".
 */
public class InfoLineResultTest {

	@Test
	public void lineNumberOutOfRangeIsNoSuccess() {
		InfoLineResult found = new InfoLineResult(
				"Line 16 of \"blink.s\" starts at address 0xc <loop> and ends at 0x10 <loop+4>.");
		assertTrue(found.isSuccess());
		assertEquals(16, found.getLineNumber());

		InfoLineResult outOfRange = new InfoLineResult("Line number 42 is out of range for \"blink.s\".");
		assertFalse(outOfRange.isSuccess());
		assertEquals(-1, outOfRange.getLineNumber());
	}
}

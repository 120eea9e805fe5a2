/*
 * Names 26 one-bit fields of the register at offset 0x24, covering bits 0 through 25 with no gaps.
 * Each constant's ordinal equals its bit, so the order of declaration matches the order of bits.
 */
package com.fenvavio.etmetb.registers.etm;

import com.fenvavio.etmetb.registers.IRegister;

/* ETM REGISTERS */

public enum ETMTECR1 implements IRegister {
	/**
	 * Bits 0 to 7 hold eight ADDRESS_COMP_INC_EXC_CONTROL fields, and field n sits at bit n minus
	 * 1.
	 */
	ADDRESS_COMP_INC_EXC_CONTROL_1(0),
	ADDRESS_COMP_INC_EXC_CONTROL_2(1),
	ADDRESS_COMP_INC_EXC_CONTROL_3(2),
	ADDRESS_COMP_INC_EXC_CONTROL_4(3),
	ADDRESS_COMP_INC_EXC_CONTROL_5(4),
	ADDRESS_COMP_INC_EXC_CONTROL_6(5),
	ADDRESS_COMP_INC_EXC_CONTROL_7(6),
	ADDRESS_COMP_INC_EXC_CONTROL_8(7),
	/**
	 * Bits 8 to 23 hold sixteen MEM_MAP_DECODE_INC_EXC fields, and field n sits at bit n plus 7;
	 * for example, field 16 is at bit 23.
	 */
	MEM_MAP_DECODE_INC_EXC_1(8),
	MEM_MAP_DECODE_INC_EXC_2(9),
	MEM_MAP_DECODE_INC_EXC_3(10),
	MEM_MAP_DECODE_INC_EXC_4(11),
	MEM_MAP_DECODE_INC_EXC_5(12),
	MEM_MAP_DECODE_INC_EXC_6(13),
	MEM_MAP_DECODE_INC_EXC_7(14),
	MEM_MAP_DECODE_INC_EXC_8(15),
	MEM_MAP_DECODE_INC_EXC_9(16),
	MEM_MAP_DECODE_INC_EXC_10(17),
	MEM_MAP_DECODE_INC_EXC_11(18),
	MEM_MAP_DECODE_INC_EXC_12(19),
	MEM_MAP_DECODE_INC_EXC_13(20),
	MEM_MAP_DECODE_INC_EXC_14(21),
	MEM_MAP_DECODE_INC_EXC_15(22),
	MEM_MAP_DECODE_INC_EXC_16(23),
	/**
	 * Bits 24 and 25 follow as the last two single-bit fields.
	 */
	INCLUDE_EXCLUDE_FLAG(24),
	TRACE_CONTROL_ENABLE(25);
	private final int start;
	private final int end;

	ETMTECR1(final int start, final int end) {
		this.start = start;
		this.end = end;
	}

	ETMTECR1(final int start) {
		this.start = start;
		this.end = start;
	}

	public int getOffset() {
		return offset;
	}

	public int getStart() {
		return this.start;
	}

	public int getEnd() {
		return this.end;
	}

	public static final int offset = 0x24;
}

/*
 * Describes the register at offset 0x18 as 32 fields, each one position wide. Start-address
 * comparators 1 to 16 sit at positions 0 to 15, and stop-address comparators 1 to 16 sit at
 * positions 16 to 31. Each constant reports its start, end and the shared offset through the
 * IRegister getters.
 */
package com.fenvavio.etmetb.registers.etm;

import com.fenvavio.etmetb.registers.IRegister;

public enum ETMTSSCR implements IRegister {
    START_ADDRESS_COMP_1(0),
    START_ADDRESS_COMP_2(1),
    START_ADDRESS_COMP_3(2),
    START_ADDRESS_COMP_4(3),
    START_ADDRESS_COMP_5(4),
    START_ADDRESS_COMP_6(5),
    START_ADDRESS_COMP_7(6),
    START_ADDRESS_COMP_8(7),
    START_ADDRESS_COMP_9(8),
    START_ADDRESS_COMP_10(9),
    START_ADDRESS_COMP_11(10),
    START_ADDRESS_COMP_12(11),
    START_ADDRESS_COMP_13(12),
    START_ADDRESS_COMP_14(13),
    START_ADDRESS_COMP_15(14),
    START_ADDRESS_COMP_16(15),

    /**
     * Stop comparator n sits at position n + 15, so STOP_ADDRESS_COMP_1 comes right after the last
     * start comparator at 15.
     */
    STOP_ADDRESS_COMP_1(16),
    STOP_ADDRESS_COMP_2(17),
    STOP_ADDRESS_COMP_3(18),
    STOP_ADDRESS_COMP_4(19),
    STOP_ADDRESS_COMP_5(20),
    STOP_ADDRESS_COMP_6(21),
    STOP_ADDRESS_COMP_7(22),
    STOP_ADDRESS_COMP_8(23),
    STOP_ADDRESS_COMP_9(24),
    STOP_ADDRESS_COMP_10(25),
    STOP_ADDRESS_COMP_11(26),
    STOP_ADDRESS_COMP_12(27),
    STOP_ADDRESS_COMP_13(28),
    STOP_ADDRESS_COMP_14(29),
    STOP_ADDRESS_COMP_15(30),
    STOP_ADDRESS_COMP_16(31);

    private final int start;
    private final int end;
    public static final int offset = 0x18;

    ETMTSSCR(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Every constant here uses this form; end equals start, so each field is exactly one position
     * wide.
     */
    ETMTSSCR(int start) {
        this.start = start;
        this.end = start;
    }

    @Override
    public int getOffset() {
        return offset;
    }

    @Override
    public int getStart() {
        return start;
    }

    @Override
    public int getEnd() {
        return end;
    }
}

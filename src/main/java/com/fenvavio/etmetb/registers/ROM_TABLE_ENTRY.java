package com.fenvavio.etmetb.registers;

/**
 * ROM Table Entry
 *
 * The following fields describe the format of this register.<br>
 * <ul>
 * <li>Address offset 12:31 - 2's complement offset from the ROM table to the referenced component
 * <li>Format, bit 1<br>
 *   0: 8-bit ROM address offset format with 12 bits reserved<br>
 *   1: 32-bit ROM address offset format with 20 bits reserved
 * <li>Entry present, bit zero<br>
 *   0: entry not present<br>
 *   1: entry present
 * </ul>
 */
 public enum ROM_TABLE_ENTRY implements IRegister {
    /**
     * Register.get shifts this field down with no sign extension. For example, a raw value of
     * 0xFFFFF003 gives ADDRESS_OFFSET 0xFFFFF, not a negative number.
     */
    ADDRESS_OFFSET(12,31),
    FORMAT(1),
    ENTRY_PRESENT(0);

    /**
     * ROM_TABLE_ENTRY is the base
     */
    public static final int offset = 0x0;
    private final int start;
    private final int end;


    /**
     * Initialise to supplied range of value bit positions
     *
     * @param start  Start bit position for this register
     * @param end    End bit position for this register
     */
    ROM_TABLE_ENTRY(int start, int end) {
        this.start = start;
        this.end   = end;
    }

    /**
     * Initialise to supplied single value bit position
     *
     * @param bit  Bit position used as both start and end
     */
    ROM_TABLE_ENTRY(int bit) {
        this.start = bit;
        this.end   = bit;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getOffset() {
        return offset;
    }
}

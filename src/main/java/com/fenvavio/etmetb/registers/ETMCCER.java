/*
 * Bit fields of the 32-bit ETM register at byte offset 0x1E8. Each field is an inclusive start/end
 * range, and single-bit constants set start equal to end. Register reads the word at the base
 * address plus this offset and pulls a field out with get.
 */
package com.fenvavio.etmetb.registers;

public enum ETMCCER implements IRegister
{
    /**
     * Fields run from bit 31 down to bit 0, and the reserved ranges are named too, so every bit
     * from 0 to 31 belongs to exactly one field.
     */
    Reserved_1(30, 31),
    TimestampPacketSize(29),
    TimestampPacketEncoding(28),
    ReduceFuncCounter(27),
    VirtualizationExtensions(26),
    Reserved_2(23, 25),
    TimestampingImplemented(22),
    ETMEIBCR_implemented(21),
    CanUseEmbeddedICEwatchpoints(20),
    NumEmbeddedICEwatchpointInputs(16, 19),
    NumInstrumResources(13, 15),
    DataAddressCompNotSupported(12),
    AllRegistersReadable(11),
    ExtendedExternalInputBusSize(3, 10),
    NumExtendedExternalInputSelectors(0, 2);

    public static final int offset = 0x1E8;
    private final int start;
    private final int end;

    ETMCCER(int start, int end) {
        this.start = start;
        this.end   = end;
    }

    ETMCCER(int bit) {
        this.start = bit;
        this.end   = bit;
    }

    public int getOffset() {
        return offset;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}

/*
 * Describes the register at offset 0x00 as eight fields of one position each, at positions 0 to 7,
 * followed by HoldTime, which covers positions 8 to 11 and is four wide. All constants share the
 * one offset.
 */
package com.fenvavio.etmetb.registers.tracefunnel;

import com.fenvavio.etmetb.registers.IRegister;

public enum CSTF implements IRegister {
    EnS0(0),
    EnS1(1),
    EnS2(2),
    EnS3(3),
    EnS4(4),
    EnS5(5),
    EnS6(6),
    EnS07(7),
    HoldTime(8, 11);

    public static final int offset = 0x00;

    private final int start;
    private final int end;

    CSTF(int start, int end) {
        this.start = start;
        this.end = end;
    }

    CSTF(int start) {
        this.start = start;
        this.end = start;
    }

    @Override
    public int getStart() {
        return start;
    }

    @Override
    public int getEnd() {
        return end;
    }

    @Override
    public int getOffset() {
        return offset;
    }
}

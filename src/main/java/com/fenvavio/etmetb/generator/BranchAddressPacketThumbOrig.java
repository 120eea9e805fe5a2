/*
 * Builds the Thumb branch address packet, appending exception bytes after the address bytes; the
 * constructor rejects odd addresses, since bit 0 is never encoded.
 */
package com.fenvavio.etmetb.generator;

import com.fenvavio.etmetb.constants.InstructionSet;
import com.fenvavio.etmetb.decompress.BranchAddressException;
import com.fenvavio.etmetb.decompress.State;

import java.util.Arrays;

public class BranchAddressPacketThumbOrig extends BranchAddressPacketGenerator {

    public BranchAddressPacketThumbOrig(int address, boolean hasException,
            InstructionSet instructionSet, State state, BranchAddressException branchAddressException
            ) {
        super(address, hasException, instructionSet, state, branchAddressException);
        if ((address & 0x1) != 0) {
            throw new IllegalArgumentException(
                    "For the ARM instruction set where instructions are always halfword-aligned, bit [0] of instruction addresses must always be zero."); //$NON-NLS-1$
        }
    }

    @Override
    public byte[] getPacket() {
        // Offset 1 skips the bit-0 slice, so the first byte carries bits 6..1, and a full last
        // byte is 0, the exception bit, 01 and bits 31..28.
        byte[] ret = getPacket(new int[] { 0, 6, 13, 20, 27, 31 }, "01", 1); //$NON-NLS-1$
        byte[] exBytes = getExceptionBytes();
        byte[] finalRet = Arrays.copyOf(ret, ret.length + exBytes.length);
        System.arraycopy(exBytes, 0, finalRet, ret.length, exBytes.length);
        return finalRet;
    }

}

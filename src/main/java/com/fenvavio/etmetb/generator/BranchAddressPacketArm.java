/*
 * Builds the branch address packet for ARM state: the base encoder splits the address at bits 1,
 * 7, 14, 21, 28 and 31, then any exception bytes follow the address bytes.
 */
package com.fenvavio.etmetb.generator;

import com.fenvavio.etmetb.constants.InstructionSet;
import com.fenvavio.etmetb.decompress.BranchAddressException;
import com.fenvavio.etmetb.decompress.State;

import java.util.Arrays;

public class BranchAddressPacketArm extends BranchAddressPacketGenerator {

    public BranchAddressPacketArm(int address, boolean hasException,
            InstructionSet instructionSet, State state, BranchAddressException branchAddressException
            ) {
        super(address, hasException, instructionSet, state, branchAddressException);
        if ((address & 0x3) != 0) {
            throw new IllegalArgumentException(
                    "For the ARM instruction set where instructions are always word-aligned, bits [1:0] of instruction addresses must always be zero."); //$NON-NLS-1$
        }
    }

    @Override
    public byte[] getPacket() {
        
        // Offset 1 skips the bits [1:0] slice, so the first byte carries bits 7..2 between its C
        // bit and trailing 1, and a full last byte is 0, the exception bit, 001 and bits 31..29.
        byte[] ret = getPacket(new int[] { 1, 7, 14, 21, 28, 31 }, "001", 1); //$NON-NLS-1$
        byte[] exBytes = getExceptionBytes();
        byte[] finalRet = Arrays.copyOf(ret, ret.length + exBytes.length);
        System.arraycopy(exBytes, 0, finalRet, ret.length, exBytes.length);
        return finalRet;
    }

}

/*
 * Builds the Jazelle branch address packet, appending exception bytes after the address bytes; no
 * alignment is checked, and every address bit is encoded.
 */
package com.fenvavio.etmetb.generator;

import com.fenvavio.etmetb.constants.InstructionSet;
import com.fenvavio.etmetb.decompress.BranchAddressException;
import com.fenvavio.etmetb.decompress.State;

import java.util.Arrays;

public class BranchAddressPacketJazelle extends BranchAddressPacketGenerator {

    public BranchAddressPacketJazelle(int address, boolean hasException,
            InstructionSet instructionSet, State state, BranchAddressException branchAddressException
            ) {
        super(address, hasException, instructionSet, state, branchAddressException);
    }

    @Override
    public byte[] getPacket() {
        
        // Offset 0 puts bits 5..0 in the first byte; a full last byte is 0, the exception bit, 1
        // and bits 31..27.
        byte[] ret = getPacket(new int[] { 5, 12, 19, 26, 31 }, "1", 0); //$NON-NLS-1$
        byte[] exBytes = getExceptionBytes();
        byte[] finalRet = Arrays.copyOf(ret, ret.length + exBytes.length);
        System.arraycopy(exBytes, 0, finalRet, ret.length, exBytes.length);
        return finalRet;
    }

}

package com.fenvavio.etmetb.generator;

import com.fenvavio.etmetb.constants.EeeFieldEncoding;
import com.fenvavio.etmetb.constants.InstructionSet;
import com.fenvavio.etmetb.decompress.State;

public class BranchAddressPacketArmEEE extends BranchAddressPacketGenerator {

    protected boolean isExceptionCancelling;
    protected EeeFieldEncoding eeeField;

    public BranchAddressPacketArmEEE(int address, boolean hasException,
            InstructionSet instructionSet, State state, boolean isExceptionCancelling, EeeFieldEncoding eeeField
            ) {
        super(address, hasException, instructionSet, state, null);
        if ((address & 0x3) != 0) {
            throw new IllegalArgumentException(
                    "For the ARM instruction set where instructions are always word-aligned, bits [1:0] of instruction addresses must always be zero."); //$NON-NLS-1$
        }
        this.isExceptionCancelling = isExceptionCancelling;
        this.eeeField = eeeField;
    }    
    
    
    @Override
    public byte[] getPacket() {
        // Rewrites bits 7..3 of byte 4 as a fixed 1, the cancel bit and a 3-bit exception type,
        // keeping the low 3 address bits. For example, cancelling type 5 gives 0b11101 over those
        // bits. The packet always has five bytes, as addressBytesNeeded below asks for all of them.
        byte[] packet = getPacket(new int[] { 1, 7, 14, 21, 28, 31 }, "001", 1); //$NON-NLS-1$
        String cBit = isExceptionCancelling ? Cbit_1 : Cbit_0;
        String eeebits = Integer.toBinaryString(eeeField.getType());
        if (eeebits.length() < 3) {
            eeebits = padLeftString(eeebits, 3, '0');
        }
        if (eeebits.length() > 3) {
            throw new IllegalStateException("Unexpectedly large exception id - should fit in 3 bits got: " + eeebits); //$NON-NLS-1$
        }
        // With cancel on and type 5, the string is "11" + "101" + "000", which is 0xE8.
        int value = Integer.parseInt(Cbit_1 + cBit + eeebits + "000", 2); //$NON-NLS-1$
        packet[4] = (byte) (byteNoSign(value) | (packet[4] & 0x07));
        return packet;
    }

    @Override
    protected int addressBytesNeeded(int[] boundaries, int offset) {
        // The EEE field lives in the fifth byte, so the address is never compressed.
        return 4;
    }

}

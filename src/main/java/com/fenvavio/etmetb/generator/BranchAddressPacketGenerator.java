package com.fenvavio.etmetb.generator;

import com.fenvavio.etmetb.constants.InstructionSet;
import com.fenvavio.etmetb.decompress.BranchAddressException;
import com.fenvavio.etmetb.decompress.Packet;
import com.fenvavio.etmetb.decompress.State;

import java.util.LinkedList;
import java.util.List;

/**
 * Builds branch address packet bytes. Bit 7 of each byte is a continuation bit, and only the final
 * byte clears it.
 */
public abstract class BranchAddressPacketGenerator {

    protected int address;
    protected boolean hasException;
    protected InstructionSet instructionSet;
    protected State state;
    protected final String Cbit_1 = "1"; //$NON-NLS-1$
    protected final String Cbit_0 = "0"; //$NON-NLS-1$
    protected String hasExceptionStr;
    protected BranchAddressException branchAddressException;

    public BranchAddressPacketGenerator(int address, boolean hasException,
            InstructionSet instructionSet, State state, BranchAddressException branchAddressException
            ) {
        super();
        this.address = address;
        this.hasException = hasException;
        this.instructionSet = instructionSet;
        this.state = state;
        this.branchAddressException = branchAddressException;
        hasExceptionStr = hasException ? Cbit_1 : Cbit_0;
    }

    /**
     * Splits the address into binary strings. Field i holds bits boundaries[i-1]+1 up to
     * boundaries[i], and field 0 starts at bit 0. For example, {5,12,19,26,31} gives bits 0-5,
     * 6-12, 13-19, 20-26 and 27-31. Boundaries must not decrease and must end at 31.
     */
    protected String[] addressToSubStrings(int address, int[] boundaries) {
        String addressStr = Integer.toBinaryString(address);
        // Padding to 32 makes character 31-b hold bit b.
        addressStr = padLeftString(addressStr, 32, '0');
        //double check
        long value = Long.parseLong(addressStr, 2);
        if ((int) (value & 0xffffffff) != address) {
            throw new IllegalStateException(
                    "The reconstructed address string does not match the original value - check code!"); //$NON-NLS-1$
        }
        String[] ret = new String[boundaries.length];

        int prevBoundary = -1;
        for (int i = 0; i < boundaries.length; i++) {
            if (boundaries[i] < prevBoundary) {
                throw new IllegalArgumentException("boundaries must be monotonically increasing"); //$NON-NLS-1$
            }
            ret[i] = addressStr.substring(31 - boundaries[i], 31 - prevBoundary);
            prevBoundary = boundaries[i];
        }
        if (prevBoundary != 31) {
            throw new IllegalArgumentException("boundaries must include the end of the address (ie 31)"); //$NON-NLS-1$
        }

        // now we have for each bit in the string the bits below the boundary and above the last for that index

        // double check if value re-assembles correctly
        StringBuffer sb = new StringBuffer();
        for (int i = ret.length - 1; i >= 0; i--) {
            sb.append(ret[i]);
        }
        String assembled = sb.toString();
        if (!addressStr.equals(assembled)) {
            throw new IllegalStateException("The reconstructed address string does not match the original - check code!"); //$NON-NLS-1$
        }
        return ret;
    }

    public abstract byte[] getPacket();

    /**
     * The compressed form is used when there is no exception, or the alternative encoding is on,
     * and the instruction set is unchanged. It emits bytes up to the highest changed field.
     * Otherwise all five bytes are sent.
     */
    protected byte[] getPacket(int[] boundaries, String shortEndMarker, int offset) {
        String[] ret = addressToSubStrings(address, boundaries);

        if ((!hasException || state.isAlternativeBranchEncoding()) && instructionSet == state.getInstructionSet()) {
            int bytesNeeded = addressBytesNeeded(boundaries, offset);
            byte[] packet = new byte[bytesNeeded + 1];
            int pos = 0;
            int value;
            // First byte: C bit, the field at offset, then a fixed 1 in bit 0.
            value = Integer.parseInt((pos == bytesNeeded ? Cbit_0 : Cbit_1) + ret[0 + offset] + Cbit_1, 2); // C bit
                                                                                                             // 1 + b6 +
                                                                                                             // C 1
            packet[pos] = byteNoSign(value);
            pos++;
            while (pos < bytesNeeded && pos < 4) {
                // Middle bytes carry a C bit plus 7 address bits. C is 0 only at index
                // bytesNeeded.
                value = Integer.parseInt((pos == bytesNeeded ? Cbit_0 : Cbit_1) + ret[pos + offset], 2);
                packet[pos] = byteNoSign(value);
                pos++;
            }
            if (bytesNeeded < 4 && bytesNeeded > 0) {
                //If alternative encoding is used, then we want to add a C bit before the exception
                if (state.isAlternativeBranchEncoding()) {
                    // substring(1) drops the top address bit to make room for the exception flag,
                    // keeping the byte at eight bits.
                    value = Integer.parseInt((pos == bytesNeeded ? Cbit_0 : Cbit_1) + hasExceptionStr
                            + ret[pos + offset].substring(1), 2);
                }
                else {
                    value = Integer.parseInt((pos == bytesNeeded ? Cbit_0 : Cbit_1) + ret[pos + offset], 2);
                }
                packet[pos] = byteNoSign(value);
                pos++;
            }
            if (bytesNeeded == 4) {
                // need the beginning of the last byte (prefix)
                value = Integer.parseInt(Cbit_0 + hasExceptionStr + shortEndMarker + ret[4 + offset], 2);
                packet[bytesNeeded] = byteNoSign(value);
            }
            //To keep things simple we had the C bits at the beginning of each string
            return packet;
        }

        // full address: always five bytes
        byte[] packet = new byte[5];
        // Full form always has five bytes, with continuation set on the first four.
        int count = 0;
        int value = Integer.parseInt(Cbit_1 + ret[0 + offset] + Cbit_1, 2);
        packet[count] = byteNoSign(value);
        count++;
        value = Integer.parseInt(Cbit_1 + ret[1 + offset], 2);
        packet[count] = byteNoSign(value);
        count++;
        value = Integer.parseInt(Cbit_1 + ret[2 + offset], 2);
        packet[count] = byteNoSign(value);
        count++;
        value = Integer.parseInt(Cbit_1 + ret[3 + offset], 2);
        packet[count] = byteNoSign(value);
        count++;
        value = Integer.parseInt(Cbit_0 + hasExceptionStr + shortEndMarker + ret[4 + offset], 2);
        packet[count] = byteNoSign(value);
        return packet;
    }

    /**
     * Keeps the low 8 bits. Values above 127 become negative bytes, so 0xE8 becomes -24.
     */
    protected byte byteNoSign(int value) {
        return (byte) (value & 0xff);
    }

    /**
     * Determines how many address bytes after the first are needed to encode
     * the change from the last address.
     * @param boundaries
     * @param offset
     * @return
     */
    protected int addressBytesNeeded(int[] boundaries, int offset) {
        // Shifts the caller's array in place, so each packet needs a fresh boundaries array. ARM
        // {1,7,14,21,28,31} becomes {1,7,13,20,27,31}.
        if (state.isAlternativeBranchEncoding()) {
            //with the alternative encoding the three boundaries before the last move down by one
            for (int i = 0; i < 3; i++) {
                boundaries[boundaries.length - 2 - i] -= 1;
            }
        }
        int neededNormally = addressBytesNeededHelper(boundaries, offset);
        if (neededNormally == 0 && state.isAlternativeBranchEncoding()
                && hasException) {
            //change will still fit in one byte, but still need 1 byte as can't insert an exception in a prefix
            neededNormally = 1;
        }
        return neededNormally;
    }

    /**
     * Compares fields of the new and last address from index 4+offset downward. It returns the
     * highest differing index, or 0 when only field 0 differs or none do. Boundaries need at least
     * 5+offset entries.
     */
    private int addressBytesNeededHelper(int[] boundaries, int offset) {
        //slice PC and current address to determine the length of the content
        String[] address = addressToSubStrings(this.address, boundaries);
        String[] oldAddress = addressToSubStrings(state.getLastAddress(), boundaries);

        int lastByteNeeded = 4;
        while (lastByteNeeded > 0 && oldAddress[lastByteNeeded + offset].equals(address[lastByteNeeded + offset])) {
            lastByteNeeded--;
        }

        return lastByteNeeded;
    }

    /**
     * Only pads; a longer source is returned unchanged.
     */
    protected String padLeftString(String source, int length, char ch) {
        String ret = source;
        int actLen = source.length();
        if (actLen < length) {
            StringBuffer sb = new StringBuffer();
            length -= actLen;
            while (length-- > 0) {
                sb.append(ch);
            }
            sb.append(source);
            ret = sb.toString();
        }
        return ret;
    }

    /**
     * Return exception bytes if there is an exception and an empty array otherwise
     * @return byte array for the exception, or an empty array if no exception
     */
    protected byte[] getExceptionBytes() {
        // Layout is erid, then an optional CERID byte, then an optional resume byte. Each earlier
        // byte gets a continuation bit when another follows.
        if (branchAddressException == null) {
            return new byte[0];
        }
        List<Byte> bytes = new LinkedList<Byte>();
        int numBytes = 0;
        int ceridIndex = 4;
        byte cerid = 0;
        byte erid = 0;
        byte resume = 0;
        //exception ID low bits on top of the NS bit
        erid = (byte) (Packet.copyBits(branchAddressException.getExceptionID(), 0, 3,
                branchAddressException.isNS() ? 1 : 0, 1, 4) & 0xff);
        //Cancel
        if (branchAddressException.isCan()) {
            erid |= 0x20;
        }
        //Alt ISA
        if (branchAddressException.isAltISA()) {
            erid |= 0x40;
        }
         bytes.add(erid);
         numBytes++;
        // A second byte is needed when the exception ID uses bits above bit 3 or when the hyp flag
        // differs from the current processor mode.
        if ((branchAddressException.getExceptionID() >>> 4) != 0
                || state.inHypervisorMode() != branchAddressException.isHyp()) {
            ceridIndex--;
            //continue bit, bit 7
            erid |= 0x80;
            //CERID mask
            cerid = (byte) (Packet.copyBits(branchAddressException.getExceptionID(), 4, 8, cerid, 0, 4) & 0xff);
            //Hyp - always required if hyp flag mismatches with processor mode
            if (branchAddressException.isHyp()) {
                cerid |= 0x20;
            }
            numBytes++;
        }

        // A positive resume adds a byte and sets continuation on whichever byte currently ends the
        // sequence.
        if (branchAddressException.getResume() > 0) {
            if (ceridIndex == 3) {
                //began a new byte for CERID
                cerid |= 0x80;
            } else {
                //continue bit
                erid |= 0x80;
            }
            numBytes++;
            resume = (byte) (Packet.copyBits(branchAddressException.getResume(), 0, 3, resume, 0, 3) & 0xff);
            // S bit
            resume |= 0x40;
        }

        // With two bytes, a zero resume means the second byte is CERID. When present, the resume
        // byte always has 0x40 set, so it is never zero.
        switch (numBytes) {
                case 1:
                return new byte[] { erid };
                case 2:
                if (resume == 0) {
                    return new byte[] { erid, cerid };
                } else {
                    return new byte[] { erid, resume };
                }
            case 3:
                return new byte[] { erid, cerid, resume };
            default:
                throw new IllegalStateException("Must have 1,2 or 3 bytes in the exception info"); //$NON-NLS-1$
        }
    }

    

}

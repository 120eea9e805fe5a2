package com.fenvavio.etmetb.disassembler;

import com.fenvavio.etmetb.constants.Atom;

/**
 * Class that decodes THUMB to find the next PC address for a branch or conditional branch.
 */
public class ThumbDecode {

    /**
     * Private constructor to avoid instantiation.
     */
    private ThumbDecode() {}

    /**
     * Decode instruction and return next PC address.
     *
     * @param bytes code for instruction PC is currently on
     * @param e atom type used for executing instruction that PC is currently on
     * @param pc address PC is currently pointing at
     * @return address that the code will jump to or increment address, with the LSB set if the instruction is 32 bit
     */
    public static int decode(byte[] bytes, Atom e, int pc) {

        // Get mask that determines bits
        ThumbMasks mask = ThumbMasks.matchingFormat(bytes[1]);

        boolean is32 = false;

        int newPC;

        // The format is chosen from bytes[1] alone, the high byte of the first little-endian
        // halfword.
        switch (mask) {
        case BRANCH_OR_MISC_32:
            // 32-bit Instructions
            is32 = true;

            // If the sign bit of the last byte is set this is a branch or miscellaneous control instruction,
            // otherwise this instruction does not modify the PC.
            if (bytes[3] < 0) {
                newPC = parseBranchOrMisc32(pc, e, bytes);
                break;
            }
            newPC = pc + 4;
            break;

        case IS_32_BIT_01: // Fall through
        case IS_32_BIT_11:
            // 32-bit Instructions that do not modify the PC
            is32 = true;
            newPC = pc + 4;
            break;

        case B_16:
            // For example, halfword 0xE7FE shifted gives 0x1CFFC. Its low 12 bits 0xFFC extend to
            // -4, so the target is pc itself. The shift pushes the opcode bits above bit 11, where
            // sign extension drops them.
            if (Atom.E == e) {
                // 16-bit Unconditional branch (B, T2)

                // Combine bytes into an integer value
                int value = (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8;

                // Left shift value by one since it is encoded as the lower 11 bits in a 16-bit halfword that is shifted by one
                value = value << 1;

                // Get lower bits and combine into a single four byte integer, sign extending
                int imm11 = signExtend(value, 11+1);

                // Add 4 since the PC reads as the address of the current instruction plus 4
                newPC = pc + imm11 + 4;
            }
            else {
                newPC = pc + 2;
            }

            break;

        case SVC_16:
            // 16-bit Supervisor Call instruction (SVC, formerly SWI)
            // Here we don't know how the OS will change the program counter unless we were single stepping

            // Fall through will result in incrementing pc by 2
        case UNDEFINED_16:
        case UNKNOWN:
            newPC = pc + 2;
            break;

        case CONDITIONAL_BRANCH_16:
            // bytes[0] is a signed byte, so the shift keeps its sign. For 0xD0FE, -2 << 1 = -4,
            // again a branch to itself.
            if (Atom.E == e) {
                // 16-bit Conditional Branch (B!=cond, T1)
                // imm8 = 8 bit offset (signed))
                int imm8 = bytes[0] << 1;

                // Get 9 bit signed twos compliment conditional jump offset
                // Add 4 since the PC reads as the address of the current instruction plus 4
                newPC = pc + signExtend(imm8, 8+1) + 4;
            }
            else {
                newPC = pc + 2;
            }

            break;

        case CBNZ_CBZ_16:
            // The offset is zero-extended, so only forward targets result. For 0xB108, imm5 = 1,
            // the offset is 2 and the target is pc + 6. The i bit (bit 1 of bytes[1]) adds 0x40.
            if (Atom.E == e) {
                // imm5 = imm5:i:‘0’
                // Imm5 = 5 bit offset
                int imm5 = (bytes[0] >>> 3) & 0x1f;

                // Shift imm5 left by one and add the i bit on top
                imm5 = (imm5 << 1) | (0 != (bytes[1]&0x02) ? 0x40 : 0);

                // Add 4 since the PC reads as the address of the current instruction plus 4
                newPC = pc + imm5 + 4;
            }
            else {
                newPC = pc + 2;
            }

            break;

        default:
            throw new IllegalStateException("Should never reach here!");
        }

        // Set LSB of program counter to mark a 32-bit instruction
        if (is32) {
            // Computed targets stay even while pc is even, so bit 0 is free to carry the 32-bit
            // flag.
            newPC |= 1;
        }

        return newPC;
    }

    /**
    * Perform sign extension.
    * @param value Value we would like to extend
    * @param valueBitSize Bit size we would like to extend
    * @return Value after sign extension
    */
    public static int signExtend(int value, int valueBitSize) {
        // Keeps the low valueBitSize bits and copies the top one upward; valueBitSize is expected
        // to be 1 to 32. signExtend(0x800, 12) gives -2048.
        return (value << (32 - valueBitSize)) >> (32 - valueBitSize);
    }

    /**
    * Perform zero extension.
    * @param value Value we would like to extend
    * @param valueBitSize Bit size we would like to extend
    * @return Value after zero extension
    */
    public static int zeroExtend(int value, int valueBitSize) {
        return (value << (32 - valueBitSize)) >>> (32 - valueBitSize);
    }




    /**
     * Decodes the 32-bit Thumb branches and miscellaneous control group.
     *
     * This group is broken down into three groups which are checked separately:
     * conditional branch (or miscellaneous control instructions),
     * unconditional branch and branch with link.
     *
     * @param pc Program Counter
     * @param e  E Atom (is executed?)
     * @param bytes Instruction
     * @return next PC address
     */
    private static int parseBranchOrMisc32(int pc, Atom e, byte[] bytes)  {
        // Not executed, return
        if (Atom.N == e) return pc + 4;

        // Here we process the first halfword
        int op = ((bytes[0] >> 4) & 0xf) | (bytes[1] & 0xf) << 4;

        // Get op1 bits from the second halfword
        int op1op2op3 = (bytes[3] >> 4) & 0x07;

        // Check if we have a conditional branch or a group consisting of miscellaneous opcodes
        if ((op1op2op3 & 0x05) == 0) {
            // now check to see whether we have a conditional branch or a miscellaneous instruction
            if ((op & 0x38) != 0x38) {
                // op holds bits 11:4 of the first halfword. When op bits 5:3 are all set, this is
                // miscellaneous control, which falls through to pc + 4.
                return parseConditionalBranch32(pc, e, bytes);
            }
        }

        else if ((op1op2op3 & 0x5) == 0x01) {
            // Bits 14 and 12 of the second halfword pick the group: only bit 12 set is B, both set
            // is BL, and only bit 14 set falls through to pc + 4.
            return parseUnconditionalBranch32(pc, e, bytes);
        }

        else if ((op1op2op3 & 0x5) == 0x05) {
            return parseBranchLink32(pc, e, bytes);
        }

        // Return next PC address
        return pc + 4;
    }

    /**
     * BL uses the same offset layout as B, so only the target is computed; the link register is
     * not tracked.
     */
    private static int parseBranchLink32(int pc, Atom e, byte[] bytes)  {
        // BLX and BL opcodes.
        return parseUnconditionalBranch32(pc, e, bytes);
    }

    private static int parseUnconditionalBranch32(int pc, Atom e, byte[] bytes)  {
           /*
            * S:I1:I2:imm10:imm11:‘0
            * imm10 imm11 are values taken directly from the opcode
            */

           int imm11 = (bytes[2] & 0xff) | (bytes[3] & 0x07) << 8;
           int imm10 = (bytes[0] & 0xff) | (bytes[1] & 0x03) << 8;

           // S:I1:I2 sits at bits 24:22, giving a 25-bit signed offset. For example, with F000
           // B802, S = 0 and J1 = J2 = 1 give I1 = I2 = 0 and imm11 = 2, so the offset is 4 and
           // the target is pc + 8.
           int offset = (getSII(bytes) << 22) | (imm10 << 12) | (imm11 << 1);

           // Sign extend to 32-bit integer
           offset = signExtend(offset, 25);

           return pc + offset + 4;
    }



    private static int parseConditionalBranch32(int pc, Atom e, byte[] bytes)
    {
            // b2 = imm11
            int imm11 = (bytes[2] & 0xff) | (bytes[3] & 0x07) << 8;

            // b0 = imm6
            int imm6 = (bytes[0] & 0x3f);

            // S:J2:J1:imm6:imm11:‘0
            int offset = (getSJJ(bytes) << 18) | (imm6 << 12) | (imm11 << 1);

            // Sign extend to 32-bit integer
            offset = signExtend(offset, 21);

            // S:J2:J1 sits at bits 20:18, giving a 21-bit signed offset. The condition field is
            // not read; the atom alone decides.
            return pc + offset + 4;
    }

    private static int getSII(byte[] bytes) {
            int siiMask = 0;

            boolean s = (bytes[1] & 0x04) != 0;

            boolean i1 = (bytes[3] & 0x20) != 0;

            // I1 = NOT(J1 XOR S), I2 = NOT(J2 XOR S)
            siiMask |= s ? 0x4 : 0x0;
            siiMask |= (s ^ i1) ? 0x0 : 0x2;

            boolean i2 = (bytes[3] & 0x08) != 0;
            siiMask |= (s ^ i2) ? 0x0 : 0x1;

            return siiMask;

    }

    private static int getSJJ(byte[] bytes) {
            // Unlike getSII, the J bits are used as stored, with S in bit 2.
            int sjjMask = 0;

            boolean s;
            boolean j1;
            boolean j2;

            s = (bytes[1] & 0x04) != 0;

            j1 = (bytes[3] & 0x20) != 0;
            j2 = (bytes[3] & 0x08) != 0;

            // S:J2:J1
            sjjMask |= s ? 0x4 : 0x0;
            sjjMask |= j2 ? 0x2 : 0x0;
            sjjMask |= j1 ? 0x1 : 0x0;

            return sjjMask;
    }

    private static boolean is32(byte b) {
        // Mask order matters: the first matching format wins
        final ThumbMasks maskF = ThumbMasks.matchingFormat(b);

        switch (maskF) {
            case BRANCH_OR_MISC_32:
            case IS_32_BIT_01:
            case IS_32_BIT_11:
                return true;
            case B_16:
            case SVC_16:
            case CONDITIONAL_BRANCH_16:
            case CBNZ_CBZ_16:
            case UNDEFINED_16:
            case UNKNOWN:
                return false;
            default:
                throw new IllegalStateException("Should never reach here!");
        }
    }

    /**
     * This method will check to see if the instruction contained in the bytes are 32-bit.
     * @param bytes 4 bytes in order of instruction (as used by ThumbDecode.decode() method)
     * @return TRUE if instruction is 32-bit instruction, FALSE otherwise
     */
    public static boolean is32bit(byte[] bytes) {
        return is32(bytes[1]);
    }

    /**
     * Masks used for checking the format of a 16 or 32 bit instruction.
     */
    protected enum ThumbMasks
    {
        /**
         * Declaration order matters, because the first match wins. 0xde and 0xdf must come before
         * the wider 1101xxxx pattern, and UNKNOWN, whose zero mask matches every byte, must stay
         * last.
         */
        BRANCH_OR_MISC_32            (0xf0, 0xf8), // 11110xxx
        IS_32_BIT_01                 (0xe8, 0xf8), // 11101xxx
        IS_32_BIT_11                 (0xf8, 0xf8), // 11111xxx

        B_16         (0xe0, 0xf8), // 11100xxx
        UNDEFINED_16 (0xde, 0xff), // 0xde
        SVC_16       (0xdf, 0xff), // 0xdf
        CONDITIONAL_BRANCH_16        (0xd0, 0xf0), // 1101xxxx
        CBNZ_CBZ_16                  (0xb1, 0xf5), // 1011 x0x1 (CBZ / CBNZ)
        UNKNOWN                      (0x00, 0x00); // default

        private int format;
        private int mask;

        ThumbMasks(int format, int mask) {
            this.format = format;
            this.mask = mask;
        }

        /**
         * Checks if byte1 of an individual instruction matches the mask
         *
         * @param b byte 1 to check
         * @return true iff b matches the mask
         */
        public boolean matches(final byte b) {
            // The mask also clears the sign bits that b gains when it is promoted to int.
            if ((b & mask) == (format & mask)) {
                return true;
            }
            return false;
        }

        // Cached so that values() does not copy the array on every lookup
        private static final ThumbMasks[] valuesCaches = values();


        /**
         * Returns thumb masks table.
         * @return a cached reference to the values cached array.
         */
        public static final ThumbMasks[] cachedValues() {
            return valuesCaches;
        }

        /**
         * Check to which mask format the instruction belongs to that is passed in,
         *
         * @param b Instructions byte 1
         * @return Mask format type or ThumbMasks.UNKNOWN
         */
        public static ThumbMasks matchingFormat(final byte b) {
            for (final ThumbMasks t : cachedValues()) {
                if (t.matches(b)) {
                    return t;
                }
            }
            return UNKNOWN;
        }
    }
}

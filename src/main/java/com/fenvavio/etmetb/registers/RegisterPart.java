package com.fenvavio.etmetb.registers;

/**
 * A register part represents a contiguous part of a register that has the same meaning.
 */
public class RegisterPart {

    private final int startBit;
    private final int endBit;
    private final String desc;

    /**
     * Construct a new register part with the given parameters.
     *
     * @param start Start position of this <code>RegisterPart</code>.
     * @param end End position of this <code>RegisterPart</code>.
     * @param desc A programmer usable string to describe this <code>RegisterPart</code> with.
     */
    public RegisterPart(final int start, final int end, final String desc) {
        // These bounds keep the width between 1 and 32, so the mask shift in extractPart stays
        // below 32.
        if (start < 0 || start > 31) {
            throw new IllegalArgumentException("Start has to be in range [0, 31] start = " +start);
        }
        if (end < 0 || end > 31) {
            throw new IllegalArgumentException("End has to be in range [0, 31] start = "+end);
        }
        if (start > end) {
            throw new IllegalArgumentException("Start has to be before end. but was passed start= "+start+" end = "+end+".");
        }

        this.startBit = start;
        this.endBit   = end;
        this.desc     = desc;
    }

    /**
     * Get the bits in this <code>RegisterPart</code>
     * from the <code>registerValue</code>.
     *
     * @param registerValue Register value to extract bits from.
     * @return The extracted bits from the <code>registerValue</code>.
     */
    public int extractPart(int registerValue) {
        int val = registerValue;

        // The unsigned shift brings in zeros, so a field that ends at bit 31 is never
        // sign-extended.
        val = val >>> this.startBit;

        int mask;
        int length = (this.endBit - this.startBit) + 1;
        // A shift count of 32 acts as 0 in Java, so bits 0 to 31 need the full mask. For example,
        // bits 8 to 12 give length 5 and mask 0x1F.
        if (length == 32) {
            mask = 0xFFFFFFFF;
        } else {
            mask = ~(0xFFFFFFFF<<length);
        }

        return val & mask;
    }



    /**
     * Get the description of this <code>RegisterPart</code>.
     *
     * @return The description of this <code>RegisterPart</code>.
     */
    public String getDescription() {
        return this.desc;
    }
}

/*
 * Lists the EXC_RETURN low-nibble patterns the MTB decoder matches, each pairing its 4-bit value
 * with the text attached to an instruction at an exception return; UNKNOWN carries -1, which no
 * masked 4-bit nibble can equal.
 */
package com.fenvavio.etmetb.disassembler.mtb;

public enum ExceptionReturn {

    B0001(0b0001, "Return to Handler Mode;\nException return gets state from the Main stack;\n On return execution uses the Main Stack."), //$NON-NLS-1$
    B1001(0b1001, "Return to Thread Mode;\nException return gets state from the Main stack;\n On return execution uses the Main Stack."), //$NON-NLS-1$
    B1101(0b1101, "Return to Thread Mode;\nException return gets state from the Process stack;\nOn return execution uses the Process Stack."), //$NON-NLS-1$

    UNKNOWN(-1, "Unrecognised EXC_RETURN value"); //$NON-NLS-1$

    public final int value;
    public final String description;

    private ExceptionReturn(int value, String description) {
        this.value = value;
        this.description = description;
    }

}

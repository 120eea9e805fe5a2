package com.fenvavio.etmetb.disassembler;

import java.math.BigInteger;

import org.eclipse.cdt.dsf.debug.service.IInstruction;
import org.eclipse.ui.IMemento;

/**
 * Keep information about an IInstruction.  This class encapsulates information
 * loaded from a stored Disassembler Cache.
 */
public class LoadedIInstruction implements IInstruction {

    /**
     * Tag name for address
     */
    public static final String TAG_PC = "pc";

    /**
     * Tag name for arguments
     */
    public static final String TAG_ARGUMENTS = "a";

    /**
     * Tag name for function name
     */
    public static final String TAG_FUNCTION_NAME = "f";

    /**
     * Tag name for an instruction
     */
    public static final String TAG_INSTRUCTION = "i";

    /**
     * Tag name for the opcode
     */
    public static final String TAG_OP_CODE = "op";

    /**
     * Tag name for offset to function
     */
    public static final String TAG_OFFSET = "of";

    /**
     * Root for an instruction
     */
    public static final String TAG_INSTRUCTION_ROOT = "Inst";

    private final BigInteger address;
    private final String function;
    private final long offset;
    private final String opcode;
    private final String args;

    /**
     * The pc is read as a hex string ("8000" gives 32768) and the offset as a decimal string. A
     * missing pc or offset throws. The asserts only run when assertions are enabled.
     */
    public LoadedIInstruction(IMemento memento) {
        assert memento != null;
        assert TAG_INSTRUCTION_ROOT.equals(memento.getType()) : "Wrong memento type";
        String addrStr = memento.getString(TAG_PC);

        address = new BigInteger(addrStr,16);
        function = memento.getString(TAG_FUNCTION_NAME);
        offset = Long.parseLong(memento.getString(TAG_OFFSET));
        args = memento.getString(TAG_ARGUMENTS);
        opcode = memento.getString(TAG_OP_CODE);
    }

    @Override
    public BigInteger getAdress() {
        return address;
    }

    @Override
    public String getFuntionName() {
       return function;
    }

    @Override
    public long getOffset() {
        return offset;
    }

    @Override
    public String getInstruction() {
        // The text is the opcode, one space, then the args, so empty args leave a trailing space.
        return opcode + " " + args;
    }

    @Override
    public String getOpcode() {
        return opcode;
    }

    @Override
    public String getArgs() {
        return args;
    }

}

package com.fenvavio.etmetb.disassembler;

import com.fenvavio.etmetb.constants.Atom;
import com.fenvavio.etmetb.decompress.Packet;

/**
 * @brief A record in the disassembly.
 */
public class Instruction {
    /**
     * All fields are final, so an Instruction cannot change once it is built. It keeps the cache
     * it was decoded from so that further detail can be looked up there.
     */
    private final int PC;
    private final int nextAddress;
    private final String machineCode;
    private final Atom atom;
    private final Packet sourcePacket;
    private final InstructionCache cache;

    /**
     * Constructor
     *
     * @param pc
     *            programme counter
     * @param next
     *            the next address if no branch was taken
     * @param atom
     *            the resulting atom
     * @param machineCode
     *            the bitstream
     * @param packet
     *            the original packet
     * @param cache
     *            to get the rest of the information.
     */
    public Instruction(int pc, int next, Atom atom, String machineCode, Packet packet, InstructionCache cache) {
        this.PC = pc;
        // The address that follows when no branch is taken.
        this.nextAddress = next;
        this.machineCode = machineCode;
        this.atom = atom;
        this.sourcePacket = packet;
        this.cache = cache;
    }

    public int getNextAddress() {
        return nextAddress;
    }

    public int getPC() {
        return PC;
    }

    public String getMachineCode() {
        return machineCode;
    }

    public Atom getAtom() {
        return atom;
    }

    public Packet getSourcePacket() {
        return sourcePacket;
    }

    public InstructionCache getCache() {
        return cache;
    }
}

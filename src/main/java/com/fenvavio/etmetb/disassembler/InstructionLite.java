package com.fenvavio.etmetb.disassembler;

import com.fenvavio.etmetb.constants.Atom;

/**
 * Immutable pc and atom pair whose index points back into the instruction list holding the full
 * instruction, so the index only means something against that list.
 */
public class InstructionLite {
    /**
     * Program Counter
     */
    private final int pc;

    /**
     * Atom type
     */
    private final Atom atom;

    private final int fIndex;

    /**
     *
     * @param pc    PC
     * @param atom  Atom type
     * @param index Index in instruction list
     */
    public InstructionLite(int pc, Atom atom, int index) {
        super();
        this.pc = pc;
        this.atom = atom;
        fIndex = index;
    }

    /**
     * Return PC Address
     * @return PC Address
     */
    public int getPc() {
        return pc;
    }

    /**
     * Return Atom Type.
     * @return Atom Type
     */
    public Atom getAtom() {
        return atom;
    }

    /**
     * Return index in instruction list that contains the full object
     * @return Index in instruction list
     */
    public int getIndex() {
        return fIndex;
    }
}

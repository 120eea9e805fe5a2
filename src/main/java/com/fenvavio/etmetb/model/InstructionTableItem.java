package com.fenvavio.etmetb.model;

import com.fenvavio.etmetb.disassembler.Instruction;

import org.eclipse.jface.viewers.TreePath;

/**
 * Table item class for instructions.
 *
 * Saves the instruction itself among with the path to the node in the tree from which
 * it came. This path can be used to jump from the instruction in the table to the
 * tree node.
 */
public class InstructionTableItem {
    /**
     * Both values are stored as given, with no null check; treePath() later hands back the same
     * path object.
     */
    public InstructionTableItem(Instruction instruction, TreePath treePath) {
        this.instruction = instruction;
        this.treePath = treePath;
    }

    private final Instruction instruction;
    public Instruction getInstruction() {
        return this.instruction;
    }

    private final TreePath treePath;
    public TreePath treePath() {return this.treePath;}

}

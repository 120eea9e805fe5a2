/*
 * Base for P-header packets, which turn header bytes into instruction atoms and then, when the
 * state has an instruction factory, into Instruction objects. The constructor fixes the order:
 * parse fills atoms and moves offset, then makeInstructions reads atoms. Both run inside this
 * constructor, so a subclass's own field initializers have not run yet when parse executes.
 */
package com.fenvavio.etmetb.decompress;

import com.fenvavio.etmetb.constants.Atom;
import com.fenvavio.etmetb.disassembler.Instruction;
import com.fenvavio.etmetb.disassembler.InstructionFactory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class PHeaderPacket extends Packet {
	protected List<InstructionAtom> atoms = new LinkedList<InstructionAtom>();
	PHeaderPacket(byte[] data, int offset, State state) {
		super(data, offset, state);
		parse();
		makeInstructions();
	}
	
	abstract protected void parse();
	
	public List<InstructionAtom> getAtom() {
		return atoms;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.getClass().getSimpleName());
		sb.append(" Bytes: ");
		for (int i = initialOffset; i<offset;i++) {
			sb.append(String.format("%x",data[i]));
		}
		sb.append(", atoms: ");
		sb.append(atoms.toString());
		
		if (instructions != null && !instructions.isEmpty()) {
			sb.append(", pc: ");
			for (Instruction instruction : instructions) {
				sb.append(String.format("%08x",instruction.getPC()));
				sb.append(", ");
			}
		}
		
		return sb.toString();
	}
	
	/*
	 * This method is used to generate the Instruction objects from the atom data. 
	 * W atoms do not produce instructions.
	 */
	protected void makeInstructions() {
		// Without a factory, the empty list from the Packet constructor is kept. An atom with
		// count 3 asks the factory three times, and a null reply stops at once, keeping the
		// instructions made so far.
		InstructionFactory f = state.getInstructionFactory();
		if (f != null) {
			instructions = new ArrayList<Instruction>();
			for (InstructionAtom a : atoms) {
				if (a.getAtom() != Atom.W) {
					for (int i = 0; i < a.getCount(); i++) {
						Instruction instruction = f.getInstruction(a.getAtom(), state, this);
						if (instruction == null) {
							// No instruction could be created, stop here.
							// TODO: Add safer error noting system than this.
							return; 
						} else {
							instructions.add(instruction);
						}
					}
				} 
			}
		}
	}
	
}

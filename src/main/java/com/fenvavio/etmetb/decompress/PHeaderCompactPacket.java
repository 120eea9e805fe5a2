package com.fenvavio.etmetb.decompress;

import java.util.ArrayList;
import java.util.List;

public class PHeaderCompactPacket extends PHeaderPacket {
	
	List<PHeaderPacket> children = new ArrayList<PHeaderPacket>();

	/**
	 * The super constructor calls parse and makeInstructions, both of which do nothing here, so
	 * instructions stays empty.
	 */
	public PHeaderCompactPacket(byte[] data, int offset, State state, PHeaderPacket initial) {
		super(data, offset, state);
		// Copy the atoms from the original packet so appending does not change the original packet's atoms.
		for (InstructionAtom i : initial.getAtom()) {
			atoms.add(new InstructionAtom(i.getAtom(), i.getCount()) );
		}
		children.add(initial);
		// The compact packet ends where the initial packet ended.
		this.offset = initial.getOffset();
	}

	@Override
	protected void parse() {
		// Does nothing, the atoms are copied from the initial packet
	}

	@Override
	protected void makeInstructions() {
		// Does nothing
	}

	/**
	 * Appends only if every atom of p has the same type as our last atom. On any false return
	 * nothing changes; an empty p gives false.
	 */
	public boolean append(PHeaderPacket p) {
		List<InstructionAtom> appendedAtoms = p.getAtom();
		if (atoms.size() == 0) {
			return false;
		}
		InstructionAtom last = atoms.get(atoms.size()-1);
		long addedCount = 0;
		for (InstructionAtom ia : appendedAtoms) {
			if (ia.getAtom() == last.getAtom()) {
				addedCount = addedCount + ia.getCount();
			} else {
				return false;
			}
		}
		
		
		
		// A long sum that wraps past its maximum turns negative.
		if (last.getCount() + addedCount < 0) {
			// Overflow 
			return false;
		}
		
		if (addedCount == 0) {
			// Don't really have an instruction
			return false;
		}
		children.add(p);
		last.addToCount(addedCount);
		return true;
	}
	
	public List<PHeaderPacket> getChildren() {
		return children;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (children.size() == 1) {
			return children.get(0).toString();
		} else {
			sb.append("Multiple (");
			sb.append(children.size());
			sb.append(") P-Headers: ");
			sb.append(atoms);
			return sb.toString();
		}
		
		
	}

}

/*
 * Decodes a one-byte non-cycle-accurate P-header into E and N atoms, moves offset past it and
 * appends the atoms to the state's list; a byte matching neither format throws
 * IllegalStateException.
 */
package com.fenvavio.etmetb.decompress;

import com.fenvavio.etmetb.constants.Atom;

public class PHeaderPacketNonCycleAccurate extends PHeaderPacket {
	private P_Format_NCA format;
	PHeaderPacketNonCycleAccurate(byte[] data, int offset, State state) {
		super(data, offset, state);
	}
	protected
	void parse() {
		format = P_Format_NCA.matchingFormat(data[offset]);
		if (format == null) {
			throw new IllegalStateException("Unknown Cycle accurate P-Header packet");
		}
		
		int es = 0;
		switch (format) {
			case NCA_FORMAT_1:
				// Bits 2 to 5 give an E count of 0 to 15, held in one atom and left out when zero;
				// 0x8C gives three E, and bit 6 adds one N.
				es = copyBits(data[offset], 2, 5, 0, 0, 3);
				if (es > 0) {
					atoms.add(new InstructionAtom(Atom.E,es));
				}
				if ((data[offset] & 0x40) != 0) {
					atoms.add(new InstructionAtom(Atom.N,1));
				}
				break;
			case NCA_FORMAT_2:
				// Bit 3 then bit 2 each add N when set or E when clear; 0x8A gives N then E.
				if ((data[offset] & 0x08) != 0) {
					atoms.add(new InstructionAtom(Atom.N,1));
				} else {
					atoms.add(new InstructionAtom(Atom.E,1));
				}
				if ((data[offset] & 0x04) != 0) {
					atoms.add(new InstructionAtom(Atom.N,1));
				} else {
					atoms.add(new InstructionAtom(Atom.E,1));
				}
				break;
			default:
				throw new IllegalStateException("Unrecognised format for P Header in non cycle accurate mode");
		}
		
		offset++;
		
		// Store a copy of these atoms in the state
		state.getAtoms().addAll(atoms);
		
	}
	
	protected enum P_Format_NCA {
		NCA_FORMAT_1(0x80,0x83),
		NCA_FORMAT_2(0x82,0xf3);

		private int format;
		private int mask;
		private P_Format_NCA(int format, int mask) {
			this.format = format;
			this.mask = mask;
		}
		
        public boolean matches(byte b)
        {
            return ((b & mask) == (format & mask));
        }
		
		private static final P_Format_NCA[] cachedValues = P_Format_NCA.values();
		
		public static P_Format_NCA matchingFormat(byte b) {
			
			for (P_Format_NCA m : cachedValues) {
				if (m.matches(b)) {
					return m;
				}
			}
			return null;
		}
	}
	
}

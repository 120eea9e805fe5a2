/*
 * Decodes a one-byte cycle-accurate P-header into W, E and N atoms, moves offset past that byte
 * and appends the atoms to the state's list before the base constructor turns them into
 * instructions.
 */
package com.fenvavio.etmetb.decompress;

import com.fenvavio.etmetb.constants.Atom;

public class PHeaderPacketCycleAccurate extends PHeaderPacket {
	CycleAccurate format;
	PHeaderPacketCycleAccurate(byte[] data, int offset, State state) {
		super(data, offset, state);
	}
	protected void parse() {
		// Formats are tried in declaration order and the first match wins, so 0x80 is FORMAT_0
		// (one W) even though it also fits FORMAT_1's mask.
		format = CycleAccurate.matchingFormat(data[offset]);
		if (format == null) {
			throw new IllegalStateException("Unknown Cycle accurate P-Header packet");
		}
		
		switch (format) {
			case FORMAT_0:
				atoms.add(new InstructionAtom(Atom.W, 1L));
				break;
			case FORMAT_1:
				// W and corresponding E's.
				int recordsToAdd = copyBits(data[offset], 2, 4, 0, 0, 2);
				for (int i = recordsToAdd; i > 0; i--) {
					atoms.add(new InstructionAtom(Atom.W, 1L));
					atoms.add(new InstructionAtom(Atom.E, 1L));
				}
				if ((data[offset] & 0x40) != 0) {
					atoms.add(new InstructionAtom(Atom.W, 1L));
					atoms.add(new InstructionAtom(Atom.N, 1L));
				}
				break;
			case FORMAT_2:
				atoms.add(new InstructionAtom(Atom.W, 1L));
				// Bit 3 picks the first atom and bit 2 the second: set gives N, clear gives E.
				if ((data[offset] & 8) != 0) {
					atoms.add(new InstructionAtom(Atom.N, 1L));
				} else {
					atoms.add(new InstructionAtom(Atom.E, 1L));
				}
				if ((data[offset] & 4) != 0) {
					atoms.add(new InstructionAtom(Atom.N, 1L));
				} else {
					atoms.add(new InstructionAtom(Atom.E, 1L));
				}
				break;
			case FORMAT_3:
				// Bits 2 to 4 plus one give 1 to 8 W in a single atom; 0xA4 yields 2.
				int wCount = copyBits(data[offset], 2, 4, 0, 0, 2);
				wCount++;
				if (wCount > 0) {
					atoms.add(new InstructionAtom(Atom.W, wCount));
				} 
				if ((data[offset] & 0x40) != 0) {
					atoms.add(new InstructionAtom(Atom.E, 1L));
				}
				break;
			case FORMAT_4:
				if ((data[offset] & 4) != 0) {
					atoms.add(new InstructionAtom(Atom.N, 1L));
				} else {
					atoms.add(new InstructionAtom(Atom.E, 1L));
				}
				break;
			default:
				throw new IllegalStateException("Unhandled format for P Header");
		}
		offset++;
		
		// Store a copy of these atoms in the state
		state.getAtoms().addAll(atoms);
		
	}
	protected enum CycleAccurate {
		FORMAT_0(0x80,0xff),
		FORMAT_1(0x80,0xa3),
		FORMAT_2(0x82,0xf3),
		FORMAT_3(0xa0,0xa3),
		FORMAT_4(0x92,0xfb);

		private int format;
		private int mask;
		private CycleAccurate(int format, int mask) {
			this.format = format;
			this.mask = mask;
		}
		
        public boolean matches(byte b)
        {
            return ((b & mask) == (format & mask));
        }
		
		private static final CycleAccurate[] cachedValues = CycleAccurate.values();
		
		public static final CycleAccurate[] cachedValues() {
			return cachedValues;
		}
		
		public static CycleAccurate matchingFormat(byte b) {
			
			for (CycleAccurate m : cachedValues) {
				if (m.matches(b)) {
					return m;
				}
			}
			return null;
		}

	}

}

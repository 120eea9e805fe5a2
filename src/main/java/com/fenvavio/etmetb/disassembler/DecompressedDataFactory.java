package com.fenvavio.etmetb.disassembler;

import com.fenvavio.etmetb.configure.Features;
import com.fenvavio.etmetb.constants.targets.Target;
import com.fenvavio.etmetb.decompress.Packet;
import com.fenvavio.etmetb.decompress.State;
import com.fenvavio.etmetb.disassembler.mtb.MtbDecompressedData;

import java.util.List;

/**
 *  DecompressedDataFactory contains a static factory method to create and return 
 *  Target specific DecompressedData objects
 *
 */
public class DecompressedDataFactory {

	/**
	 * Disabled default constructor
	 */
	private DecompressedDataFactory() {
		// Factory method pattern
	}

	/**
	 * Obtain a new instance of DecompressedData based on the supplied State
	 * 
	 * @param state
	 * @param packets
	 * @return A Target specific concrete DecompressedData
	 */
	public static DecompressedData getDecompressedData(State state, List<Packet> packets) {
		// A missing Features fails here with a message instead of inside the switch.
		Features features = state.getFeatures();
		if (features == null) {
			throw new NullPointerException("Feature was null in state");
		}
		DecompressedData data = null;
		// M0_PLUS targets get MtbDecompressedData. The cast throws if the cache is not a
		// DisInstructionCache. Any other target throws IllegalStateException.
		switch (features.getTarget()) {
			case GENERIC_M3:
			case GENERIC_M4:
			case NXP_M3:
			case NXP_M4:
			case FREESCALE_M3:
			case FREESCALE_M4:
				data = new DecompressedData((DisInstructionCache) state.getInstructionFactory().getInstructionCache(), packets);
				break;
			case NXP_M0_PLUS:
			case FREESCALE_M0_PLUS:
				data = new MtbDecompressedData((DisInstructionCache) state.getInstructionFactory().getInstructionCache(), packets);
				break;
			default:
				throw new IllegalStateException("No decompressedData available for current target.");
		}
		return data;
	}
}

package com.fenvavio.etmetb.decompress;

import com.fenvavio.etmetb.Activator;
import com.fenvavio.etmetb.configure.Features;
import com.fenvavio.etmetb.constants.EtmMajorArch;
import com.fenvavio.etmetb.constants.targets.Target;
import com.fenvavio.etmetb.decompress.mtb.MtbDecompressor;

/** 
 * Returns the correct decompressor for the selected trace source
 */
public class DecompressorFactory {

	/** 
	 * factory class so cannot be instantiated
	 */
	private DecompressorFactory() {}
	
	/** 
	 * Get the appropriate decompressor for the current target
	 * 
	 * @param state
	 * @return the appropriate decompressor.
	 */
	public static Decompressor getDecompressor(State state) {
		Decompressor dec = null;

		// Checked before the state is read, so an unlicensed call fails even when features are
		// null.
		if (!Activator.licenced()) {
			throw new IllegalStateException("This feature does not seem to be covered under your licence");
		}

		Features features = state.getFeatures();

		if (features == null) {
			throw new NullPointerException("Feature was null in state");
		}

		Target target = features.getTarget();

		// A null target throws NullPointerException here. M3 and M4 targets need ETMv3, M0+
		// targets use MTB, and anything else throws.
		switch (target) {
		case GENERIC_M3:
		case GENERIC_M4:
		case NXP_M3:
		case NXP_M4:
		case FREESCALE_M3:
		case FREESCALE_M4:
			if (state.getMajorVersion() == EtmMajorArch.ETMv3.code()) {
				dec = new ETM_3_Decompressor(state);
			} else {
				throw new IllegalStateException("Unhandled ETM version");
			}
			break;
		case NXP_M0_PLUS:
		case FREESCALE_M0_PLUS:
			dec = new MtbDecompressor(state);
			break;
		default:
			throw new IllegalStateException("No decompressor available for current target.");
		}
		
		return dec;
	}
}

/*
 * Picks an ETB configurator for a target: NXP cores get the NXP-specific variant, and the other
 * listed targets get the plain one.
 */
package com.fenvavio.etmetb.configure;

import com.fenvavio.etmetb.constants.targets.Target;

public class ConfigureEtbFactory
{
	private ConfigureEtbFactory()
	{
	}

	public static ConfigureETB getConfigureEtb(Target target)
	{
		switch (target)
		{
			case NXP_M3:
			case NXP_M4:
				return new NxpConfigureETB();
			case GENERIC_M3:
			case FREESCALE_M3:
			case GENERIC_M4:
			case FREESCALE_M4:
				return new ConfigureETB();
		}
		// Any target not listed above returns null, so callers must check the result.
		return null;
	}

}

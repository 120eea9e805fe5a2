package com.fenvavio.etmetb.capture;

import com.fenvavio.etmetb.constants.targets.Target;
import com.fenvavio.etmetb.manager.EtbProjectDetails;
import com.fenvavio.utils.general.Reporter;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Factory to construct an ETM ETB register decoder
 */
public class CaptureEtbFactory {

	// Just to disable default constructor
	private CaptureEtbFactory() {
	}

	/**
	 * Creates the capture matching the target of the project, or null if the target is not supported
	 */
	public static CaptureETB getCaptureEtb(IRam ram, EtbProjectDetails etbdetails, IProgressMonitor monitor) throws Exception {

		// Only the target decides the capture class. Both M0+ targets use MtbCapture.
		Target target = etbdetails.getFeatures(ram, false).getTarget();
		switch (target) {
			case FREESCALE_M3:
			case FREESCALE_M4:
			case GENERIC_M3:
			case GENERIC_M4:
				return new GenericCaptureEtb(ram, etbdetails, monitor);
			case FREESCALE_M0_PLUS:
			case NXP_M0_PLUS:
				return new MtbCapture(ram, etbdetails, monitor);
			case NXP_M3:
			case NXP_M4:
				return new NxpCaptureEtb(ram, etbdetails, monitor);
			default:
				// Unsupported targets are logged and give null, so callers must check the result.
				Reporter.log("Unmatched target " + target.toString());
				return null;
		}
	}
}

/*
 * Captures an MTB trace buffer into the inherited data array within the constructor. Target
 * features supply the MTB component, and a plain State gets the features and an instruction
 * factory. The buffer download is delegated to that component. Errors from the feature lookup
 * propagate to the caller. Exceptions inside the try are only logged, so construction then
 * completes and traces whatever data holds.
 */
package com.fenvavio.etmetb.capture;

import com.fenvavio.etmetb.configure.Features;
import com.fenvavio.etmetb.configure.coresight.MtbCoreSightComponent;
import com.fenvavio.etmetb.decompress.State;
import com.fenvavio.etmetb.disassembler.InstructionCache;
import com.fenvavio.etmetb.disassembler.InstructionCacheFactory;
import com.fenvavio.etmetb.disassembler.InstructionFactory;
import com.fenvavio.etmetb.manager.EtbProjectDetails;
import com.fenvavio.utils.general.Reporter;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class MtbCapture extends CaptureETB {
	protected int registerBase;
	protected IRam memory;
	protected MtbCoreSightComponent mtbCSC = null;
	protected static final long DFtimeOut = 1000; //msc


	public MtbCapture(IRam memory, EtbProjectDetails projDetails, IProgressMonitor monitor) throws Exception {
		if (monitor == null)
			monitor = new NullProgressMonitor();
		monitor.beginTask("Capturing MTB content", 4000);
		this.memory = memory;
		//get base address of MTB registers
		monitor.subTask("checking target features");
		Features f = projDetails.getFeatures(memory, false);
		mtbCSC = f.getMtbCoreSightComponent();
		monitor.worked(1000);
		registerBase = f.getMtbBase();
		try {
			monitor.subTask("getting target state");
			state = new State();
			state.setFeatures(f);
			monitor.worked(1000);
			monitor.subTask("setting up instruction cache");
			InstructionCache ic = InstructionCacheFactory.getCache(memory, projDetails.getCProject());
			InstructionFactory factory = new InstructionFactory(ic);
			state.setInstructionFactory(factory);
			monitor.worked(1000);
			monitor.subTask("downloading data");
			// The component performs the whole download and returns the bytes. It receives the
			// last 1000 of the 4000 progress units.
			data = mtbCSC.downloadBuffer(new SubProgressMonitor(monitor, 1000));
			monitor.done();
		} catch (Exception e) {
			Reporter.log(e);
			monitor.done();
		}
		Reporter.trace("com.fenvavio.etmetb", bytesToHexString(data));
	}

}

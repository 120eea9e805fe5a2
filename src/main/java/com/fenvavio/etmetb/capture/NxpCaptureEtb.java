/*
 * Replaces the ETB download with direct reads of the trace RAM at a fixed address. Writing 1 to
 * the ETB configuration register switches the RAM to bus access before reading, and writing 0
 * hands it back afterwards.
 */
package com.fenvavio.etmetb.capture;

import com.fenvavio.etmetb.manager.EtbProjectDetails;

import org.eclipse.core.runtime.IProgressMonitor;

public class NxpCaptureEtb extends GenericCaptureEtb {
	protected static final int CREG_ETBCFG          = 0x40043128;
	protected static final int ETB_RAM_ADDRESS = 0x2000C000;

	public NxpCaptureEtb(IRam memory, EtbProjectDetails projDetails,
			IProgressMonitor monitor) throws Exception {
		super(memory, projDetails, monitor);
	}

	@Override
	protected void copyDataFromETB(IProgressMonitor monitor) throws Exception {
		final int TOTAL_WORK = 1000;
		monitor.beginTask("Downloading ETB", TOTAL_WORK);
		if(wordsInBuffer == 0)
		{
			data = new byte[0];
		}
		else
		{
			enableAHB();
			try {
				// Large buffers are fetched in blocks of at most 512 words, e.g. 1300 words read
				// as 512, 512 and 276, with 1000/3 = 333 work units each.
				if (wordsInBuffer > 512) {
					data = new byte[wordsInBuffer*4];
					int remaining = wordsInBuffer;
					int offset = 0;
					int workPerLoad = TOTAL_WORK/((1+ (wordsInBuffer/512)));
					while (remaining > 0) {
						int read = remaining < 512 ? remaining : 512;
						byte[] tmp = memory.readWords(ETB_RAM_ADDRESS + offset, read);
						System.arraycopy(tmp, 0, data, offset, tmp.length);
						// offset counts bytes and serves both as the target address increment and
						// as the index into data.
						offset += tmp.length;
						remaining -= read;
						monitor.worked(workPerLoad);
					}
				} else {
					data = memory.readWords(ETB_RAM_ADDRESS, wordsInBuffer);
				}
			} finally {
				// The trace path is restored even when a read fails.
				enableATP();
			}
		}
		monitor.done();

	}

	protected void enableAHB() throws Exception {
		memory.write32(CREG_ETBCFG, 0x01);
	}

	protected void enableATP() throws Exception {
		memory.write32(CREG_ETBCFG, 0x00);
	}

}

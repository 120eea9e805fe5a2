/*
 * Captures the contents of an ETB trace buffer into the inherited data array, entirely within the
 * constructor. Target features give the register bases, and a register-derived state is built with
 * its instruction factory. The steps then run in a fixed order: checkStatus stops capture and
 * fills rETB_STATUS, which findSize reads to set wordsInBuffer, overflow and overflowEnd.
 * copyDataFromETB and handleOverflow rely on those values. Capture is re-enabled last. Any
 * exception is logged, closes the monitor and is rethrown, so the hex trace at the end runs only
 * after a full capture.
 */
package com.fenvavio.etmetb.capture;

import com.fenvavio.etmetb.configure.Features;
import com.fenvavio.etmetb.decompress.StateFromRegisters;
import com.fenvavio.etmetb.disassembler.InstructionCache;
import com.fenvavio.etmetb.disassembler.InstructionCacheFactory;
import com.fenvavio.etmetb.disassembler.InstructionFactory;
import com.fenvavio.etmetb.manager.EtbProjectDetails;
import com.fenvavio.etmetb.registers.Register;
import com.fenvavio.etmetb.registers.etb.ETB_CONTROL;
import com.fenvavio.etmetb.registers.etb.ETB_RAM_DEPTH;
import com.fenvavio.etmetb.registers.etb.ETB_RAM_WRITE_POINTER;
import com.fenvavio.etmetb.registers.etb.ETB_RRD;
import com.fenvavio.etmetb.registers.etb.ETB_RRP;
import com.fenvavio.etmetb.registers.etb.ETB_STATUS;
import com.fenvavio.utils.general.Reporter;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class GenericCaptureEtb extends CaptureETB {
	protected int registerBase;
	protected IRam memory;
	protected int wordsInBuffer;
	protected boolean overflow;
	/**
	 * Word index in the downloaded buffer where the oldest data begins; used only when overflow is
	 * set.
	 */
	protected int overflowEnd;
	/**
	 * Milliseconds checkStatus waits for the formatter to drain.
	 */
	protected static final long DFtimeOut = 1000; //msc
	protected Register<ETB_STATUS> rETB_STATUS;
	protected Register<ETB_CONTROL> rETB_CONTROL;
	protected Register<ETB_RAM_WRITE_POINTER> rETB_RAM_WRITE_POINTER;
	protected Register<ETB_RAM_DEPTH> rETB_RAM_DEPTH;


	public GenericCaptureEtb(IRam memory, EtbProjectDetails projDetails, IProgressMonitor monitor) throws Exception {
		if (monitor == null)
			monitor = new NullProgressMonitor();
		monitor.beginTask("Capturing ETB content", 12000);
		this.memory = memory;
		//get base address of ETB registers
		monitor.subTask("checking target features");
		Features f = projDetails.getFeatures(memory, false);
		monitor.worked(1000);
		registerBase = f.getEtbBase();
		int etmBase = f.getEtmBase();
		try {
			monitor.subTask("getting target state");
			state = new StateFromRegisters(memory, etmBase);
			state.setFeatures(f);
			monitor.worked(1000);
			monitor.subTask("setting up instruction cache");
			InstructionCache ic = InstructionCacheFactory.getCache(memory, projDetails.getCProject());
			InstructionFactory factory = new InstructionFactory(ic);
			state.setInstructionFactory(factory);
			monitor.worked(1000);
			/*
			 * Fetch buffer contents
			 */
			monitor.subTask("waiting for FIFO buffer to drain");
			checkStatus();
			monitor.worked(1000);
			monitor.subTask("getting buffer size");
			findSize();
			monitor.worked(1000);
			monitor.subTask("downloading ETB content");
			copyDataFromETB(new SubProgressMonitor(monitor,5000));
			monitor.subTask("processing");
			handleOverflow();
			monitor.worked(1000);
			/*
			 * Re-enable buffer capture.
			 */
			monitor.subTask("re-enabling ETB");
			renableEtb();
			monitor.done();
		} catch (Exception e) {
			Reporter.log(e);
			monitor.done();
			throw e;
		}
		Reporter.trace("com.fenvavio.etmetb", bytesToHexString(data));
	}

	/**
	 * When the buffer has wrapped, rotate it so the oldest data comes first.
	 */
	private void handleOverflow() {
		if (overflow) {
			byte[] temp = new byte[data.length];
			// Word overflowEnd onward moves to the front and words before it go to the back, e.g.
			// 16 words with overflowEnd 5 give bytes 20..63 followed by 0..19.
			System.arraycopy(data, overflowEnd*4, temp, 0, data.length - overflowEnd*4);
			System.arraycopy(data, 0, temp, data.length - overflowEnd*4, overflowEnd*4);
			data = temp;
		}
	}

	private void checkStatus() throws Exception {
		/*
		 * read control register from base+32
		 */
		int value = memory.read32(registerBase+ETB_CONTROL.offset);
		rETB_CONTROL = new Register<ETB_CONTROL>(value, ETB_CONTROL.class);
		// Capture is stopped by clearing the control register before the status is polled.
		if (rETB_CONTROL.get(ETB_CONTROL.TraceCaptEn)==1) {
			memory.write32(registerBase+ETB_CONTROL.offset, 0);
		}
		// The status register address is taken from the offset of its Full field.
		int offset = ETB_STATUS.Full.getOffset();
		int regAddr = offset + registerBase;
		value = memory.read32(regAddr);
		rETB_STATUS = new Register<ETB_STATUS>(value, ETB_STATUS.class);
		long endTime = System.currentTimeMillis() + DFtimeOut;
		// Polls until DFEmpty is set; past the deadline an IllegalStateException ends the capture.
		while (rETB_STATUS.get(ETB_STATUS.DFEmpty) == 0) {
			if(System.currentTimeMillis() > endTime)
			{
				throw new IllegalStateException("Timeout waiting for data format buffer to drain");
			}
			value = memory.read32(regAddr);
			rETB_STATUS.setValue(value);
		}

	}

	private void findSize() throws Exception {
		int value = memory.read32(registerBase+ETB_RAM_WRITE_POINTER.offset);
		rETB_RAM_WRITE_POINTER = new Register<ETB_RAM_WRITE_POINTER>(value, ETB_RAM_WRITE_POINTER.class);
		// The Full flag read in checkStatus decides whether the RAM has wrapped.
		if (rETB_STATUS.get(ETB_STATUS.Full) == 1) {
			value = memory.read32(registerBase+ETB_RAM_DEPTH.offset);
			rETB_RAM_DEPTH = new Register<ETB_RAM_DEPTH>(value, ETB_RAM_DEPTH.class);
			wordsInBuffer = rETB_RAM_DEPTH.get(ETB_RAM_DEPTH.DEPTH);
			overflow = true;
			// For depth 1024 and pointer 2, overflowEnd is -2 and the next line turns it into
			// 1022.
			overflowEnd = rETB_RAM_WRITE_POINTER.get(ETB_RAM_WRITE_POINTER.Pointer) - 4;
			// The four words before the write pointer wrap to the end of the RAM.
			if (overflowEnd < 0) overflowEnd += wordsInBuffer;
		}
		else
		{
			// Without wrap the word count is the pointer minus four, e.g. pointer 100 gives 96
			// words. Pointer 3 gives -1, which the clamp below turns into 0.
			wordsInBuffer = rETB_RAM_WRITE_POINTER.get(ETB_RAM_WRITE_POINTER.Pointer) - 4;
			overflow = false;

		}
		if (wordsInBuffer < 0) wordsInBuffer = 0;
	}



	protected void copyDataFromETB(IProgressMonitor monitor) throws Exception {
		if (monitor == null)
			monitor = new NullProgressMonitor();
		if(wordsInBuffer == 0)
		{
			monitor.beginTask("Downloading ETB", 1);
			monitor.done();
			data = new byte[0];
			return;
		}
		monitor.beginTask("Downloading ETB", wordsInBuffer);
		data = new byte[wordsInBuffer*4];
		// Resets the read pointer to word 0. The loop then reads the same data register
		// wordsInBuffer times and relies on each read returning the next word.
		memory.write32(registerBase+ETB_RRP.offset, 0);
		for (int i = 0; i<wordsInBuffer; i++) {
			int value = memory.read32(registerBase+ETB_RRD.offset);
			// Each word is stored little-endian, so 0x12345678 becomes bytes 78 56 34 12.
			data[i*4] = (byte) (value & 0xff);
			data[(i*4)+1] = (byte) ((value>>8) & 0xff);
			data[(i*4)+2] = (byte) ((value>>16) & 0xff);
			data[(i*4)+3] = (byte) ((value>>24) & 0xff);
			monitor.worked(1);
		}
		monitor.done();
	}


	protected void renableEtb() throws Exception {
		Register<ETB_RAM_WRITE_POINTER> writePointer = new Register<ETB_RAM_WRITE_POINTER>(0, ETB_RAM_WRITE_POINTER.class);
		// The write pointer is reset to 0 before capture is switched back on, so new trace starts
		// at the first word.
		writePointer.setValue(memory, registerBase);
		Register<ETB_CONTROL> control = new Register<ETB_CONTROL>(1, ETB_CONTROL.class);
		control.setValue(memory, registerBase);
	}



}

/*
 * Configures the trace buffer at a given base address. It unlocks the registers and turns capture
 * off. It then writes the stored trigger counter, the formatter flags and a zero write pointer,
 * turns capture back on, and relocks. The trigger counter lives in this object. A caller sets it
 * or reads it from the target, and it only reaches hardware when setUpETB runs.
 */
package com.fenvavio.etmetb.configure;

import com.fenvavio.etmetb.capture.IRam;
import com.fenvavio.etmetb.registers.Register;
import com.fenvavio.etmetb.registers.etb.ETB_CONTROL;
import com.fenvavio.etmetb.registers.etb.ETB_FFCR;
import com.fenvavio.etmetb.registers.etb.ETB_RAM_WRITE_POINTER;
import com.fenvavio.etmetb.registers.etb.ETB_TRIGGER;

public class ConfigureETB {
	private static final int CREG_ETBCFG = 0x40043128;

	/**
	 * Value written to the trigger register by setUpETB; it is 0 until a caller sets it.
	 */
	private int triggerCounter = 0;

	public void setUpETB(IRam ram, int etmBase) throws Exception {
		if (!CoreSightUtil.unlockRegisters(etmBase, ram))
			throw new IllegalStateException("Unable to unlock ETB registers");

		Register<ETB_CONTROL> control = new Register<ETB_CONTROL>(ram, etmBase, ETB_CONTROL.class);
		// Capture is turned off first so the trigger, formatter and write pointer change while the
		// buffer is not filling; the later write of 1 turns it back on.
		control.setValue(0);
		control.setValue(ram, etmBase); 

		Register<ETB_TRIGGER> trigger = new Register<ETB_TRIGGER>(ram, etmBase, ETB_TRIGGER.class);
		trigger.setValue(getTriggerCounter());
		trigger.setValue(ram, etmBase);

		Register<ETB_FFCR> ffcr = new Register<ETB_FFCR>(ram, etmBase, ETB_FFCR.class);
		// STOP_TRIG is first written as 0 on its own; the staged fields then set it to 1 with
		// En_F_CONT and EN_FTC cleared, all in one write.
		ffcr.setValue(ETB_FFCR.STOP_TRIG, 0, ram, etmBase);
		ffcr.setValueDelayed(ETB_FFCR.STOP_TRIG, 1);
		ffcr.setValueDelayed(ETB_FFCR.En_F_CONT, 0);
		ffcr.setValueDelayed(ETB_FFCR.EN_FTC, 0);
		ffcr.setValue(ram, etmBase);

		Register<ETB_RAM_WRITE_POINTER> write = new Register<ETB_RAM_WRITE_POINTER>(ram, etmBase, ETB_RAM_WRITE_POINTER.class);
		write.setValue(0);
		write.setValue(ram, etmBase);

		control.setValue(1);
		control.setValue(ram, etmBase);

		if (!CoreSightUtil.lockRegisters(etmBase, ram))
			throw new IllegalStateException("Unable to lock ETB registers");
	}

	public void enableDirectRamAccessToEtb(IRam ram) throws Exception {
		// nothing to do for this target
	}

	public void enableEtmToEtbAccess(IRam ram) throws Exception {
		// nothing to do for this target
	}

	public int getTriggerCounterFromTarget(IRam ram, int etmBase) throws Exception {
		Register<ETB_TRIGGER> trigger = new Register<ETB_TRIGGER>(ram, etmBase, ETB_TRIGGER.class);
		// Reads the TriggerCount field from the target's register rather than the cached
		// triggerCounter.
		return trigger.get(ETB_TRIGGER.TriggerCount);
	}

	public void setTriggerCounter(int counter) {
		this.triggerCounter = counter;
	}

	public int getTriggerCounter() {
		return this.triggerCounter;
	}

}

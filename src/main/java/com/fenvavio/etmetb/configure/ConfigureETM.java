/*
 * Holds an editable model of the ETM trace setup and writes it to the target's ETM, ITM and ETB.
 * The model covers DWT comparators, the trace-enable, trigger and timestamp events, counters,
 * control flags and the stall level. Both constructors first read the current settings back from
 * the target through init. The memento constructor then replaces most of them with saved values.
 * Callers change the model through the setters and call program. program drives the ETM through a
 * programming-bit handshake, then the ITM, then the ETB through a target-specific ConfigureETB.
 * save writes the same keys the memento constructor reads back.
 */
package com.fenvavio.etmetb.configure;

import com.fenvavio.etmetb.Activator;
import com.fenvavio.etmetb.capture.IRam;
import com.fenvavio.etmetb.constants.CounterRegisters;
import com.fenvavio.etmetb.constants.etm.ETM_COUNTS;
import com.fenvavio.etmetb.constants.etm.ETM_FEATURES;
import com.fenvavio.etmetb.constants.resources.ResBooleanFunction;
import com.fenvavio.etmetb.constants.resources.ResourceIdentifier;
import com.fenvavio.etmetb.registers.ETMCCER;
import com.fenvavio.etmetb.registers.ETMCR;
import com.fenvavio.etmetb.registers.Register;
import com.fenvavio.etmetb.registers.etm.ETMFFLR;
import com.fenvavio.etmetb.registers.etm.ETMFFRR;
import com.fenvavio.etmetb.registers.etm.ETMSR;
import com.fenvavio.etmetb.registers.etm.ETMTECR1;
import com.fenvavio.etmetb.registers.etm.ETMTEEVR;
import com.fenvavio.etmetb.registers.etm.ETMTESSEICR;
import com.fenvavio.etmetb.registers.etm.ETMTRACEIDR;
import com.fenvavio.etmetb.registers.etm.ETMTRIGGER;
import com.fenvavio.etmetb.registers.etm.ETMTSEVR;
import com.fenvavio.etmetb.registers.itm.ITM_TCR;
import com.fenvavio.etmetb.registers.itm.ITM_TER;
import com.fenvavio.etmetb.util.MementoHelper;

import java.util.ArrayList;

import org.eclipse.ui.IMemento;

public class ConfigureETM {
	// ETM
	private DwtComparator[] dwtComps = new DwtComparator[16];

	/**
	 * Resources this ETM offers for building events, filled once by determineSupportedResources.
	 */
	private ResourceIdentifier[] supportedResources;

	/**
	 * One entry per ETM counter, sized from features at init and replaced as a whole when loading
	 * from a memento.
	 */
	private ETMCounter[] counters;

	/**
	 * Null makes programTrigger write a never-true event.
	 */
	private ETMEvent trigger = null;

	private ETMEvent traceEnable;

	private boolean timestamp;

	/**
	 * Null makes programTimestamp write a never-true event.
	 */
	private ETMEvent timestampEvent = null;

	// Control reg
	private boolean traceAllBranches;
	private boolean stall;
	/**
	 * Only read back from the target when the FIFO-full feature is present, and only written to
	 * hardware when stall is true.
	 */
	private int stallLevel; // if stalling on FIFO full, we can control the level
	private boolean debugRequest;

	private final IRam memory;

	/**
	 * Chosen by target in init, which throws if the factory returns null, so it is non-null after
	 * construction.
	 */
	private ConfigureETB configureEtb;
	private Features features;

	// memento keys
	private static final String TAG_TRIGGER = "Trigger";
	private static final String TAG_DWT = "DwtComparators";
	private static final String TAG_TRACE_ENABLE = "TraceEnable";
	private static final String TAG_COUNTER = "Counter";
	private static final String TAG_ALL_BRANCHES = "TraceAll";
	private static final String TAG_STALL = "Stall";
	private static final String TAG_STALL_LEVEL = "StallLevel";
	private static final String TAG_DEBUG_REQUEST = "DebugReq";
	private static final String TAG_TIMESTAMP = "Timestamp";
	private static final String TAG_TIMESTAMP_EVENT = "TimestampEvent";


	/**
	 * Throws IllegalStateException when unlicensed, before any target access.
	 */
	public ConfigureETM(Features features, IRam ram) throws Exception{
		if (!Activator.licenced()) {
			throw new IllegalStateException("This feature does not seem to be covered under your licence");
		}
		memory = ram;

		this.features = features;
		init();
	}

	/**
	 * init runs first and reads the target. The saved trace enable, comparators, trigger, control
	 * flags and counters then replace those values. Only the timestamp event's absence is handled
	 * here, leaving it null.
	 */
	public ConfigureETM(Features features, IRam ram, IMemento memento) throws Exception{
		if (!Activator.licenced()) {
			throw new IllegalStateException("This feature does not seem to be covered under your licence");
		}
		memory = ram;

		this.features = features;
		init();

		// trace enable and DWT comparators
		traceEnable = ETMEvent.load(memento.getChild(TAG_TRACE_ENABLE));
		// Replaces the whole array built by init, so its length comes from what DwtComparator.load
		// returns.
		dwtComps = DwtComparator.load(memento.getChild(TAG_DWT));

		// Trigger
		IMemento child = memento.getChild(TAG_TRIGGER);
		trigger = ETMEvent.load(child);
		// The counter is kept on the ETB configuration, not here, and only reaches hardware when
		// program calls setUpETB.
		getETBconfig().setTriggerCounter(MementoHelper.getInt(child, TAG_COUNTER));



		// Control register
		setTraceAllBranches(MementoHelper.getBoolean(memento, TAG_ALL_BRANCHES));
		setStall(MementoHelper.getBoolean(memento, TAG_STALL));
		setStallLevel(MementoHelper.getInt(memento, TAG_STALL_LEVEL));
		setDebugRequest(MementoHelper.getBoolean(memento, TAG_DEBUG_REQUEST));
		setTimestamp(MementoHelper.getBoolean(memento, TAG_TIMESTAMP));

		IMemento timestampChild = memento.getChild(TAG_TIMESTAMP_EVENT);
		// save skips this child when timestamping is absent or the event is null, so a missing
		// child gives null.
		if (timestampChild != null) 
			timestampEvent = ETMEvent.load(timestampChild);
		else 
			timestampEvent = null;
		// counters
		counters = ETMCounter.load(memento);
	}



	/**
	 * Order matters: comparators must exist before getCurrentETMState sets their start/stop flags,
	 * and the ETB configuration is created after the ETM state is read.
	 */
	private void init() throws Exception {
		if (features == null) {
			throw new NullPointerException("Null feaures passed to ConfigureETM - must be non null,");
		}
		determineSupportedResources();
		initalizeCounters();
		initializeDwtComparators();
		getCurrentETMState(memory);

		configureEtb = ConfigureEtbFactory.getConfigureEtb(features.getTarget());
		if (configureEtb == null) {
			throw new IllegalStateException("Target ETB not supported.");
		}
		// Seeds the trigger counter from the live ETB register, so a save or program without
		// changes keeps the target's value.
		configureEtb.setTriggerCounter(configureEtb.getTriggerCounterFromTarget(memory,features.getEtbBase()));
	}



	/**
	 * Reads the target's current ETM settings into the fields so the model starts from hardware
	 * state.
	 */
	private void getCurrentETMState(IRam ram) throws Exception {
		Register<ETMTESSEICR> eticr = new Register<ETMTESSEICR>(ram, features.getEtmBase(), ETMTESSEICR.class);
		// work out for each of the watch points if it's start stop or both, dwt address cmp etc
		for (int i = 0; i < features.getDwtFeatures().getNumComparators(); i++) {

			// Start selects are counted from START_RESOURCE_SELECT_1 and stop selects from
			// STOP_RESOURCE_SELECT_1 by comparator index; for index 2 each read is two fields
			// after its base.
			boolean watchStart = eticr.get(ETMTESSEICR.getCached((ETMTESSEICR.START_RESOURCE_SELECT_1.ordinal()+i))) == 1;
			boolean watchStop = eticr.get(ETMTESSEICR.getCached((ETMTESSEICR.STOP_RESOURCE_SELECT_1.ordinal()+i))) == 1;
			dwtComps[i].setEnableStart(watchStart);
			dwtComps[i].setEnableStop(watchStop);
		}

		Register<ETMTEEVR> teevr = new Register<ETMTEEVR>(ram, features.getEtmBase(), ETMTEEVR.class);
		int val = teevr.get(ETMTEEVR.EVENT);
		traceEnable = new ETMEvent(val);

		Register<ETMTRIGGER> trig = new Register<ETMTRIGGER>(ram, features.getEtmBase(), ETMTRIGGER.class);
		int event = trig.get(ETMTRIGGER.EVENT);
		trigger = new ETMEvent(event);

		Register<ETMCR> crReg = new Register<ETMCR>(ram, features.getEtmBase(),ETMCR.class);
		traceAllBranches = (crReg.get(ETMCR.BranchOutput) == 1);
		stall = (crReg.get(ETMCR.StallProcessor) == 1);

		// Without FIFO-full support stallLevel keeps its previous value, which is 0 on a new
		// object.
		if (features.etmSupports(ETM_FEATURES.HAS_FIFOFULL)) {
			// check stall level if it has it
			Register<ETMFFLR> fifoFull = new Register<ETMFFLR>(ram, features.getEtmBase(), ETMFFLR.class);
			stallLevel = fifoFull.get(ETMFFLR.FIFO_FULL_LEVEL);
		}

		timestamp = (crReg.get(ETMCR.TimestampEnable) == 1);

		debugRequest = (crReg.get(ETMCR.DebugRequestControl) == 1);

		Register<ETMTSEVR> tseReg = new Register<ETMTSEVR>(ram, features.getEtmBase(), ETMTSEVR.class);
		val = tseReg.get(ETMTSEVR.EVENT);
		timestampEvent = new ETMEvent(val);
	}

	private void initializeDwtComparators() throws Exception {
		for (int i = 0; i < features.getDwtFeatures().getNumComparators(); i++) {
			// IDs are one-based, so loop index 0 creates comparator 1, which lands in slot 0.
			setDwtComparator(new DwtComparator(i+1,memory, features.getDwtBase()));
		}
	}

	private void initalizeCounters() throws Exception {
		counters = new ETMCounter[getNumberOfCounters()];
		for (int i = 0; i < getNumberOfCounters(); i++) {
			boolean reduced = false;
			// Only the first counter may be the reduced variant, and only when the ETM reports
			// REDUCED_COUNTER_1.
			if (i == 0 && features.etmSupports(ETM_FEATURES.REDUCED_COUNTER_1)) {
				reduced = true;
			}
			// Counter i is tied to the CounterRegisters constant with ordinal i, then update loads
			// its state from the target.
			counters[i] = new ETMCounter(65535, CounterRegisters.values()[i], reduced);
			counters[i].update(memory, features.getEtmBase());
		}
	}

	public void setDwtComparator(DwtComparator comp) {
		// Placement uses the comparator's own one-based ID: ID 1 goes to slot 0, and IDs outside
		// the array's range throw.
		int id = comp.getID()-1;
		if (id < dwtComps.length && id >= 0)
			dwtComps[id] = comp;
		else
			throw new IllegalArgumentException("DWT_COMPARATOR id is too high - got "+id+" (zero indexed)");
	}

	public DwtComparator getDwtComparator(int n) {
		// Takes a one-based number; n of 1 returns slot 0.
		n--;
		if (n < dwtComps.length && n >= 0)
			return dwtComps[n];
		else
			throw new IllegalArgumentException("DWT_COMPARATOR id is too high - got "+n+" (one indexed)");
	}

	/**
	 * Rechecks the licence, then programs ETM, ITM and ETB in that order at the bases from
	 * features, writing through the ram argument.
	 */
	public void program(IRam ram) throws Exception {
		if (!Activator.licenced()) {
			throw new IllegalStateException("This feature does not seem to be covered under your licence");
		}
		programETM(ram, features.getEtmBase());
		programITM(ram, features.getItmBase());
		programETB(ram, features.getEtbBase());
	}

	private void programETB(IRam ram, int etbBase) throws Exception {
		configureEtb.setUpETB(ram, etbBase);
		configureEtb.enableEtmToEtbAccess(ram);
	}

	private void programETM(IRam ram, int etmBase) throws Exception {
		// DEMCR trace access is switched on before any ETM register is touched.
		enableRAMAccess(ram);

		CoreSightUtil.unlockRegisters(etmBase, ram);
		
		Register<ETMCR> control = new Register<ETMCR>(ram, etmBase, ETMCR.class);
		control.setValueDelayed(ETMCR.ETMProgramming, 1);
		control.setValue(ram, etmBase); // set programming bit to 1
		// before we are programming waiting for the programming bit to be set
		Register<ETMSR> status = new Register<ETMSR>(ram, etmBase, ETMSR.class);
		
		// Poll budget in milliseconds, reused for the wait after programming ends.
		int timeout = 1000;
		long endTime = System.currentTimeMillis() + timeout;
		// Each pass refreshes the status register before the next check; passing the deadline
		// throws and leaves the ETM in programming mode.
		while(status.get(ETMSR.PROGRAMMING_BIT_STATUS) == 0) {
			if (System.currentTimeMillis() > endTime) {
				throw new IllegalStateException("Timeout waiting for programming bit to be set");
			}

			status.refresh(ram, etmBase);
		}

		// select the ETM port
		control.setValueDelayed(ETMCR.ETMPortSelection, 1);
		control.setValueDelayed(ETMCR.ETMPowerDown, 0); // remove the power down bit
		control.setValue(ram, etmBase);

		// Programming of the trace enables
		Register<ETMTECR1> cr = new Register<ETMTECR1>(0x01000000, ETMTECR1.class);
		cr.setValue(ram, etmBase);

		// program the DWT comparators - this also programs the trace start stop settings
		programDWT(ram, etmBase);

		// Program the TRACE ENABLE EVENT
		programTraceEnable(ram, etmBase);

		// set up trigger stuff
		programTrigger(ram, etmBase);

		// timestamping
		programTimestamp(ram, etmBase);

		// counters
		programCounters(ram, etmBase);

		// Only stages the flag fields; they reach hardware in the control write after the
		// FIFO-full setup.
		updateControlRegister(control);

		// The FIFO-full region and level are only programmed when stalling; otherwise they keep
		// what the target had.
		if (stall) {
			// if stalling then have to select which fifofull level is stalling
			Register<ETMFFRR> ffrr = new Register<ETMFFRR>(ram, etmBase, ETMFFRR.class);
			ffrr.setValue(ETMFFRR.INCLUDE_EXCLUDE, 1, ram, etmBase);

			Register<ETMFFLR> fifoLevel = new Register<ETMFFLR>(ram, etmBase, ETMFFLR.class);
			fifoLevel.setValue(ETMFFLR.FIFO_FULL_LEVEL, stallLevel, ram, etmBase);
		}

		// write the control register
		control.setValue(ram, etmBase);

		// enable halting debug
		enableDebugHalt(ram);

		// 0x5a = trace source ID
		new Register<ETMTRACEIDR>(0x5a, ETMTRACEIDR.class).setValue(ram, etmBase);

		// end programming
		control.setValueDelayed(ETMCR.ETMProgramming, 0);
		// Clearing the programming bit ends configuration; the loop below waits for the status bit
		// to drop, with a fresh deadline.
		control.setValue(ram, etmBase);


		endTime = System.currentTimeMillis() + timeout;

		// wait for programming to be over
		while(status.get(ETMSR.PROGRAMMING_BIT_STATUS) == 1) {
			if (System.currentTimeMillis() > endTime) {
				throw new IllegalStateException("Timeout waiting for programming bit to be cleared after programming");
			}

			status.refresh(ram, etmBase);
		}
	}

	protected void enableDebugHalt(IRam ram) throws Exception {
		// The value is trimmed to its low half, bit 0 is set and bit 3 cleared, then it is written
		// back with the key. For example, a read of 0x00030008 becomes 0xA05F0001.
		int dhcsr = ram.read32(0xE000EDF0);
		int mask = 0xFFFF;
		dhcsr = dhcsr & mask;
		dhcsr = dhcsr | 1; // set bit 0
		dhcsr = dhcsr & (~(8)); // clear bit 3

		// 0xA05F key in the upper half enables the write
		dhcsr = 0xA05F0000 | dhcsr;

		ram.write32(0xE000EDF0, dhcsr);

	}


	/**
	 * Writes every non-null comparator to the DWT, then builds one ETMTESSEICR word. Start selects
	 * take bits 0 to 15 and stop selects bits 16 to 31, indexed by ID minus one, so comparator 3
	 * set for stop only gives 1 << 18. A comparator set for both start and stop contributes only
	 * its start bit.
	 */
	void programDWT(IRam ram, int etmBase) throws Exception {
		boolean someEnabled = false;
		int tesseicrValue = 0;

		for (DwtComparator comp : dwtComps) {
			if (comp != null) {
				someEnabled = true;
				comp.apply(ram, features.getDwtBase());	
				if (comp.isEnableStart() || comp.isEnableStop()) {
					if (comp.isEnableStart()) {
						tesseicrValue |= 1 << (comp.getID()-1);
					} else if (comp.isEnableStop()) {
						tesseicrValue |= 1 << (comp.getID()-1 + 16);
					}
				}
			}
		}

		// The word is written whenever any comparator slot is filled, even if none selects start
		// or stop, in which case all selects are written as 0.
		if (someEnabled) {
			Register<ETMTESSEICR> eticr = new Register<ETMTESSEICR>(tesseicrValue, ETMTESSEICR.class);
			eticr.setValue(ram, etmBase);
		}

		Register<ETMCCER> ccer = new Register<ETMCCER>(ram, etmBase, ETMCCER.class);
		// Throws, after the comparators were already applied, when the ETM reports the EmbeddedICE
		// behaviour control register.
		boolean iceWatchPointBehaviourEnabled = ccer.get(ETMCCER.ETMEIBCR_implemented) == 1;
		if (iceWatchPointBehaviourEnabled) {
			// if it is implemented we would need to program the registers
			throw new IllegalStateException("ICE behaviour register is implements and needs to be programmed - not supported in this version of ETM ETB contact support@vendor.example.");		
		}
	}

	private void programTrigger(IRam ram, int etmBase) throws Exception {
		int event;
		if (trigger != null) {
			event = trigger.getEvent();
		} else {
			event = ResBooleanFunction.NOT_A.event(ResourceIdentifier.HARD_WIRED, null); // set trigger to ALWAYS FALSE - i.e. will never trigger
		}
		new Register<ETMTRIGGER>(event, ETMTRIGGER.class).setValue(ram, etmBase);
	}

	/**
	 * Leaves the register untouched when the ETM lacks timestamping; otherwise writes the stored
	 * event, or a never-true one when it is null.
	 */
	private void programTimestamp(IRam ram, int etmBase) throws Exception {
		// only program if timestamping implemented
		if (!features.etmSupports(ETM_FEATURES.TIMESTAMPING_IMPLEMENTED))
			return;

		int event;
		if (timestampEvent != null) {
			event = timestampEvent.getEvent();
		} else {
			event = ResBooleanFunction.NOT_A.event(ResourceIdentifier.HARD_WIRED, null); // set timestamp event to ALWAYS FALSE
		}
		new Register<ETMTSEVR>(event, ETMTSEVR.class).setValue(ram, etmBase);

	}

	private void programTraceEnable(IRam ram, int etmBase) throws Exception {
		// traceEnable is dereferenced without a check; init sets it from the target, and only the
		// loader or the setter replaces it.
		Register<ETMTEEVR> evr = new Register<ETMTEEVR>(traceEnable.getEvent(), ETMTEEVR.class);
		evr.setValue(ram, etmBase);
	}

	private void programITM(IRam ram, int itmBase) throws Exception {
		// Unlike the ETM path, an unlock failure here stops programming with an exception.
		if (!CoreSightUtil.unlockRegisters(itmBase, ram))
			throw new IllegalStateException("Unable to unlock the ITM registers");

		Register<ITM_TCR> tcr = new Register<ITM_TCR>(ram, itmBase, ITM_TCR.class);
		
		// 1. turn off ITM incase it is on and wait until it is no longer busy
		tcr.setValue(ITM_TCR.ITMENA, 0, ram, itmBase);
		tcr.refresh(ram, itmBase);
		while (tcr.get(ITM_TCR.BUSY) != 0) {
			tcr.refresh(ram, itmBase);
		}
		
		// 2. set the trace bus id to 1
		tcr.setValue(ITM_TCR.TRACE_BUS_ID, 1, ram, itmBase);
		// 3. add in various values to the TCR as a read modify write
		
		tcr.setValueDelayed(ITM_TCR.TXENA, 1);
		// disable synchronization packets
		tcr.setValueDelayed(ITM_TCR.SYNCENA, 0);
		// enable timestamp packets
		tcr.setValueDelayed(ITM_TCR.TSENA, 1);
		tcr.setValueDelayed(ITM_TCR.GTSFREQ, 1);
		tcr.setValueDelayed(ITM_TCR.SWOENA, 0);
		tcr.setValueDelayed(ITM_TCR.TS_PRESCALE, 0);
		// The staged TCR fields from TXENA to TS_PRESCALE go out in this one write while ITMENA is
		// still cleared.
		tcr.setValue(ram, itmBase);
		
		
		//4. set ITM enable (this was disabled at the beginning of ITM setup)
		tcr.setValueDelayed(ITM_TCR.ITMENA, 1);
		tcr.setValue(ram, itmBase);

		// 5. enable all the stimuli ports
		new Register<ITM_TER>(ram, itmBase, ITM_TER.class).setValue(ITM_TER.ALL, 0xffffffff, ram, itmBase);

		if (!CoreSightUtil.lockRegisters(itmBase, ram))
			throw new IllegalStateException("Unable to lock the ITM registers");
	}

	private void programCounters(IRam ram, int etmBase) throws Exception {
		// Each counter writes its own registers at the ETM base; the array length set at init or
		// load decides how many.
		for (ETMCounter counter : counters) {
			counter.program(ram, etmBase);
		}
	}

	private void enableRAMAccess(IRam ram) throws Exception {
		// In the ARMv7-M DEMCR, bit 24 is TRCENA and bit 16 is MON_EN; the read-modify-write keeps
		// the other bits.
		int demcrAddress = 0xE000EDFC;

		// set bits 24 and 16
		int demcr = ram.read32(demcrAddress);
		demcr |= 1 << 24;
		demcr |= 1 << 16;
		ram.write32(demcrAddress, demcr);
	}

	private void updateControlRegister(Register<ETMCR> control) {
		// Each flag becomes 1 or 0 in its field; nothing is written until the caller's next
		// control write.
		control.setValueDelayed(ETMCR.BranchOutput, traceAllBranches ? 1 : 0);
		control.setValueDelayed(ETMCR.StallProcessor, stall ? 1 : 0);
		control.setValueDelayed(ETMCR.TimestampEnable, timestamp ? 1 : 0);
		control.setValueDelayed(ETMCR.DebugRequestControl, debugRequest ? 1 : 0);
	}


	public void setTrigger(ETMEvent trigger) {
		this.trigger = trigger;
	} 

	public ETMEvent getTrigger() {
		return trigger;
	}

	private void setSupportedResources(ResourceIdentifier[] resources) {
		this.supportedResources = resources;
	}

	public ResourceIdentifier[] getSupportedResources() {
		return supportedResources;
	}

	private void determineSupportedResources() {
		// Builds the list in a fixed order: counters, EmbeddedICE watchpoint inputs (only when
		// usable), external inputs, extended external selectors, context comparators and
		// instrumentation resources. HARD_WIRED follows, then the start/stop resource if present.
		// Each group takes consecutive enum constants from its _1 entry, so two counters add
		// COUNTER_1 and the constant after it.
		ArrayList<ResourceIdentifier> resources = new ArrayList<ResourceIdentifier>();
		// we use all available counters
		if (features.etmCount(ETM_COUNTS.COUNTERS)>0) {
			for (int i = 0; i < features.etmCount(ETM_COUNTS.COUNTERS); i++) 
				resources.add(ResourceIdentifier.cachedValues()[ResourceIdentifier.COUNTER_1.ordinal()+i]);
		}

		if (features.etmSupports(ETM_FEATURES.CAN_USE_EMBED_ICE_WATCHPOINTS)) {
			// we can wire in our embed ice watch point outputs if available
			if (features.etmCount(ETM_COUNTS.EMBEDDED_ICE_WATCHPOINT_INPUTS)>0) {
				for (int i = 0; i < features.etmCount(ETM_COUNTS.EMBEDDED_ICE_WATCHPOINT_INPUTS); i++) 
					resources.add(ResourceIdentifier.cachedValues()[ResourceIdentifier.ICE_WATCH_CMP_1.ordinal()+i]);
			}
		}
		// we can add in the externals that are hardwired to the part
		if (features.etmCount(ETM_COUNTS.EXTERNAL_INPUTS)>0) {
			for (int i = 0; i < features.etmCount(ETM_COUNTS.EXTERNAL_INPUTS); i++) 
				resources.add(ResourceIdentifier.cachedValues()[ResourceIdentifier.EXTERNAL_INPUT_1.ordinal()+i]);
		}
		// extended external input selectors, if implemented
		if (features.etmCount(ETM_COUNTS.EXTENDED_EXTERNAL_INPUT_SELECTORS)>0) {
			for (int i = 0; i < features.etmCount(ETM_COUNTS.EXTENDED_EXTERNAL_INPUT_SELECTORS); i++) 
				resources.add(ResourceIdentifier.cachedValues()[ResourceIdentifier.EXTENDED_EXTERNAL_INPUT_SELECTOR_1.ordinal()+i]);
		}
		// add all the CONTEXT registers
		if (features.etmCount(ETM_COUNTS.CONTEXT_COMPARATORS)>0) {
			for (int i = 0; i < features.etmCount(ETM_COUNTS.CONTEXT_COMPARATORS); i++) 
				resources.add(ResourceIdentifier.cachedValues()[ResourceIdentifier.CONTEXT_COMPARATOR_1.ordinal()+i]);
		}

		if (features.etmCount(ETM_COUNTS.INSTRUM_RESOURCES)>0) {
			// add in instrumented resources if present
			for (int i = 0; i < features.etmCount(ETM_COUNTS.INSTRUM_RESOURCES); i++) 
				resources.add(ResourceIdentifier.cachedValues()[ResourceIdentifier.INSTRUMENTATION_1.ordinal()+i]);
		}

		// hard wired is always present
		resources.add(ResourceIdentifier.HARD_WIRED);

		// there is an extra trace start stop resource if the feature is present
		if (features.etmSupports(ETM_FEATURES.TRACE_START_STOP_PRESENT)) {
			resources.add(ResourceIdentifier.TRACE_START_STOP_RES);
		}

		setSupportedResources(resources.toArray(new ResourceIdentifier[0]));
	}

	public int getNumberOfCounters() {
		// Read from features on each call; initalizeCounters uses it for both the array size and
		// the loop bound.
		return features.etmCount(ETM_COUNTS.COUNTERS);
	}

	public ETMCounter[] getCounters() {
		return counters;
	}

	public void setTraceEnable(ETMEvent traceEnable) {
		this.traceEnable = traceEnable;
	}

	public ETMEvent getTraceEnable() {
		return traceEnable;
	}

	public void setTimestamp(boolean timestamp) {
		this.timestamp = timestamp;
	}

	public boolean isTimestamp() {
		return timestamp;
	}

	public void setTraceAllBranches(boolean traceAllBranches) {
		this.traceAllBranches = traceAllBranches;
	}

	public boolean isTraceAllBranches() {
		return traceAllBranches;
	}

	public void setStall(boolean stall) {
		this.stall = stall;
	}

	public boolean isStall() {
		return stall;
	}

	public void setDebugRequest(boolean debugRequest) {
		this.debugRequest = debugRequest;
	}

	public boolean isDebugRequest() {
		return debugRequest;
	}

	public void setTimestampEvent(ETMEvent timestampEvent) {
		this.timestampEvent = timestampEvent;
	}

	public ETMEvent getTimestampEvent() {
		return timestampEvent;
	}

	public Features getFeatures() {
		return features;
	}

	public ConfigureETB getETBconfig() {
		return configureEtb;
	}

	public void setStallLevel(int stallLevel) {
		this.stallLevel = stallLevel;
	}

	public int getStallLevel() {
		return stallLevel;
	}

	public IRam getMemory() {
		return memory;
	}


	public void save(IMemento memento) {
		// trace enable
		IMemento childMem = memento.createChild(TAG_TRACE_ENABLE);
		// traceEnable and trigger must be non-null here; timestampEvent is only saved when
		// timestamping exists and the event is set.
		traceEnable.save(childMem);

		// Dwt
		childMem = memento.createChild(TAG_DWT);
		// Only filled slots are saved, all under one TAG_DWT child.
		for (DwtComparator comp : dwtComps) {
			if (comp != null) {
				comp.save(childMem);
			}
		}

		// Trigger
		childMem = memento.createChild(TAG_TRIGGER);
		trigger.save(childMem);
		// The counter is taken from the ETB configuration, which is where the memento constructor
		// restores it.
		childMem.putInteger(TAG_COUNTER, getETBconfig().getTriggerCounter());

		// Control
		memento.putBoolean(TAG_ALL_BRANCHES, isTraceAllBranches());
		memento.putBoolean(TAG_STALL, isStall());
		memento.putInteger(TAG_STALL_LEVEL, getStallLevel());
		memento.putBoolean(TAG_DEBUG_REQUEST, isDebugRequest());
		memento.putBoolean(TAG_TIMESTAMP, isTimestamp());

		// timestamp event
		if (features.etmSupports(ETM_FEATURES.TIMESTAMPING_IMPLEMENTED)) {
			if (timestampEvent != null) {
				childMem = memento.createChild(TAG_TIMESTAMP_EVENT);
				timestampEvent.save(childMem);
			}
		}

		// counters
		for (ETMCounter ctr : counters) {
			// Counters write straight into the top-level memento, which is where ETMCounter.load
			// reads them from.
			ctr.save(memento);
		}
	}

}

package com.fenvavio.etmetb.configure;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.etmetb.capture.IRam;
import com.fenvavio.etmetb.configure.coresight.ManagementRegisters.ArmRomComponentID;
import com.fenvavio.etmetb.configure.coresight.ManagementRegisters.ComponentIDRegisters;
import com.fenvavio.etmetb.configure.coresight.MtbCoreSightComponent;
import com.fenvavio.etmetb.configure.coresight.MtbDwtCoreSightComponent;
import com.fenvavio.etmetb.configure.coresight.NxpMtbCoreSightComponent;
import com.fenvavio.etmetb.configure.coresight.TraceFunnelCoreSightComponenet;
import com.fenvavio.etmetb.constants.ARMv7_M_ROM_TABLE;
import com.fenvavio.etmetb.constants.CoreSightID;
import com.fenvavio.etmetb.constants.EtmMajorArch;
import com.fenvavio.etmetb.constants.etm.ETM_COUNTS;
import com.fenvavio.etmetb.constants.etm.ETM_FEATURES;
import com.fenvavio.etmetb.constants.targets.Target;
import com.fenvavio.etmetb.registers.ETMCCER;
import com.fenvavio.etmetb.registers.ETMCCR;
import com.fenvavio.etmetb.registers.ETMCR;
import com.fenvavio.etmetb.registers.ETMIDR;
import com.fenvavio.etmetb.registers.ETMSCR;
import com.fenvavio.etmetb.registers.ROM_TABLE_ENTRY;
import com.fenvavio.etmetb.registers.Register;
import com.fenvavio.etmetb.registers.etm.ETMFFLR;
import com.fenvavio.etmetb.registers.etm.ETMSYNCFR;
import com.fenvavio.utils.general.Reporter;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IMemento;

public class Features {

	/**
	 * -1 marks a base address that is not known.
	 */
	private int				romTableBase		= -1,
							etmBase				= -1,
							etbBase				= -1,
							dwtBase				= -1,
							itmBase				= -1,
							mtbBase				= -1,
							mtbDwtBase			= -1,
							traceFunnelBase		= -1;
	private boolean			etmM4Present		= false,
							etmM3Present		= false,
							dwtPresent			= false,
							itmPresent			= false,
							etbPresent			= false,
							mtbPresent			= false,
							mtbDwtPresent		= false,
							traceFunnelPresent	= false;

	private Register<ETMCCR> 			rETMCCR;
	private Register<ETMIDR> 			rETMIDR;
	private Register<ETMSCR>			rEtmSCR;
	private Register<ETMCR> 			rETMCR;

	private int 						majorVersion,
										minorVersion;

	private EnumSet<ETM_FEATURES>		etmFeatures;
	private Map<ETM_COUNTS, Integer>	etmCounts;

	DwtFeatureCheck						dwtFeatures;
	EtbFeatures							etbFeatures;

	protected MtbCoreSightComponent		mtbCSC				= null;

	protected MtbDwtCoreSightComponent	mtbDwtCSC			= null;

	protected TraceFunnelCoreSightComponenet traceFunnel		= null;

	protected Target target;

	protected IProject project;

	// Memento Keys/Tags

	private static final String TAG_ETM_FEATURES = "ETMFeatures";
	private static final String TAG_ETM_SUPPORTED = "Supported";
	private static final String TAG_ID_KEY = "ID";

	private static final String TAG_FEATURES = "TargetFeatures";

	private static final String TAG_COUNTS = "Counts";
	private static final String TAG_COUNT = "Count";
	private static final String TAG_ADDRESS = "Address";

	private static final String TAG_ETB = "ETBBase";
	private static final String TAG_ETM = "ETMBase";
	private static final String TAG_ITM = "ITMBase";
	private static final String TAG_DWT = "DWTBase";

	private static final String TAG_VERSION_MAJOR = "MajorVersion";
	private static final String TAG_VERSION_MINOR = "MinorVersion";

	/**
	 * Use a target device with a connection to find out what features are supported
	 *
	 * @param ram - access to the target device interface
	 * @param project - The project being configured
	 * @throws Exception
	 */
	public Features(IRam ram, IProject project) throws Exception {
		// The order of these steps matters: romTableBase must be set before getBaseAddresses,
		// because ROM entries are read relative to it, and the presence flags must be set before
		// findETMFeatures, discoverTarget and applyTargetErrata, which all branch on them.
		this.project = project;
		romTableBase = discoverRomTableBaseAddress(ram);
		getBaseAddresses(ram);
		findETMFeatures(ram);
		if(isDwtPresent() )
			dwtFeatures = new DwtFeatureCheck(ram, dwtBase);

		if(this.isEtbPresent())
			etbFeatures = new EtbFeatures(ram, etbBase);

		// Ask the right questions to find out what sort of CPU we are connected to 
		this.target = discoverTarget(ram, project);
		applyTargetErrata();
	}

	/**
	 * Changes features which deviate from the Arch definition for specific targets.
	 */
	protected void applyTargetErrata() {
		switch (target) {
			// These targets are only chosen when an ETM was found, so findETMFeatures has already
			// filled etmFeatures and etmCounts by this point. After this, etmCount reports 0
			// counters even when ETMCCR reports more.
			case NXP_M3:
			case NXP_M4:
				// Timestamping not implemented
				etmFeatures.remove(ETM_FEATURES.TIMESTAMPING_IMPLEMENTED);
				// No usable counters
				etmCounts.put(ETM_COUNTS.COUNTERS, 0);
				break;
			// NXP_M0_PLUS is only chosen when an MTB was found, so mtbCSC has already been built.
			case NXP_M0_PLUS:
				// SRAM base address is 0x10000000
				this.mtbCSC.setSRamBaseAddress(0x10000000);
			default:
				break;
		}
		
	}

	/**
	 * Intelligently search for the Cortex-M target and vendor device
	 *
	 * @param mem - access to the memory system to look for an ETM and ETB
	 * @param project - access to the project properties in handling corner cases
	 * @return
	 * @throws Exception
	 */
	private Target discoverTarget(IRam mem, IProject project) throws Exception {
		// The vendor is never null; when it is unknown it is "", which matches no branch and leads
		// to a generic or unsupported target.
		String vendor = findSiliconVendor(project);

		// Scenario 1: we found an ETM and an ETB
		if (isEtbPresent() && isEtmM3Present() ) {
			if ("NXP".equalsIgnoreCase(vendor)) {
				// NXP parts with an ETM have an erratum
				return Target.NXP_M3;
			}
			if ("Freescale".equals(vendor)) {
				return Target.FREESCALE_M3;
			}
			return Target.GENERIC_M3;
		} else if (isEtbPresent() && isEtmM4Present() ) {
			if ("NXP".equalsIgnoreCase(vendor)) {
				// NXP parts with an ETM have an erratum
				return Target.NXP_M4;
			}
			if ("Freescale".equals(vendor)) {
				return Target.FREESCALE_M4;
			}
			return Target.GENERIC_M4;

		// Scenario 2: we found an MTB
		} else if (isMtbPresent() && isMtbDwtPresent() && "Freescale".equals(vendor) ) {
			// Freescale Cortex-M0+ also needs the MTB DWT, while NXP needs only the MTB.
			return Target.FREESCALE_M0_PLUS;
		} else if (isMtbPresent() && "NXP".equals(vendor) ) {
			return Target.NXP_M0_PLUS;
		}

		// Fail!
		return Target.UNSUPPORTED;
	}

	/**
	 * Looks up the target configuration of the project and returns its
	 * silicon vendor, or an empty string if none is known.
	 */
	private String findSiliconVendor(IProject project) {

		// This returns "" rather than null when no target config or vendor is found.
		TargetConfig tc = TargetConfig.findTargetConfig(project.getName());
		String vendor = null;
		if (tc !=null)
			vendor = tc.getVendor();
		if(vendor == null)
			return "";
		return vendor;
	}

	public Target getTarget() {
		return target;
	}

	/**
	 * Allow someone to define features of an imaginary part.  Useful for unit testing
	 *
	 * @param majorVersion
	 * @param minorVersion
	 * @param etmFeatures
	 * @param etmCounts
	 * @param dwtFeatures
	 * @param etbFeatures
	 */
	public Features(int majorVersion, int minorVersion,
			EnumSet<ETM_FEATURES> etmFeatures,
			Map<ETM_COUNTS, Integer> etmCounts,
			DwtFeatureCheck dwtFeatures, EtbFeatures etbFeatures) {
		// In this constructor every base address stays -1, every presence flag stays false, and
		// target stays null.
		super();
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.etmFeatures = etmFeatures;
		this.etmCounts = etmCounts;
		this.dwtFeatures = dwtFeatures;
		this.etbFeatures = etbFeatures;
	}

	/**
	 * Recover this object's members from a memento
	 */
	public Features(IMemento memento) throws IOException {

		// This constructor throws IOException when any required child or value is missing. MTB,
		// MTB DWT and trace funnel state, the presence flags and the target are never persisted,
		// so here they stay at -1, false or null.
		IMemento elem = memento.getChild(TAG_FEATURES);
		if (elem == null) {
			throw new IOException("Unable to locate target features in file.");
		}

		this.majorVersion = intLoadHelper(elem, TAG_VERSION_MAJOR);
		this.minorVersion = intLoadHelper(elem, TAG_VERSION_MINOR);

		loadBaseAddresses(elem);
		etmFeatures = loadEtmFeatures(elem);
		etmCounts = loadEtmCounts(elem);

		this.dwtFeatures = new DwtFeatureCheck(elem);
		this.etbFeatures = new EtbFeatures(elem);
	}

	/**
	 * A missing key becomes an IOException rather than a null unboxing.
	 */
	private int intLoadHelper(IMemento memento, String key) throws IOException {
		Integer val = memento.getInteger(key);
		if (val == null) {
			throw new IOException("Unable to locate element " + key);
		}
		return val;
	}

	/**
	 * Scan the system memory map for a known ROM Table ID
	 *
	 * @param mem
	 * @return
	 * @throws IOException
	 */
	protected int discoverRomTableBaseAddress(IRam mem) throws IOException {

		// For a list of candidate addresses, read out the CS id registers for
		// what looks like it might be a ROM table.

		int[] romTableCandidateBaseAddresses =
		{
				0xE00FF000,	// Used by Cortex-M3/M4 cores
				0xF0002000	// Used by Cortex-M0 cores
		};

		/*
		 * This code assumes that the detection of any of the Class B1 CoreSight ID registers
		 * against each of the candidate base address values is sufficient to determine
		 * whether some CoreSight components are present. This may not always be true but
		 * ROM table discovery requires some starting point to launch from.
		 */

		ArmRomComponentID componentID = new ArmRomComponentID(); // Class B1 component Id

		// The first candidate whose Class B1 ID registers match wins. A read that throws counts as
		// no match. If nothing matches, the IOException aborts construction.
		for(int candidateAddress : romTableCandidateBaseAddresses) {

			try {

				ComponentIDRegisters idRegisters = new ComponentIDRegisters(mem, candidateAddress);

				if(componentID.equals(idRegisters))
					return candidateAddress;
			} catch (Exception e) {
				// Nothing to do
			}
		}

		// else
		throw new IOException("Unable to locate ROM table in target memory");
	}

	/**
	 * Discovers the base addresses of all relevant CoreSight components.
	 * @param mem
	 */
	private void getBaseAddresses(IRam mem) {

		try {
			etmBase = getBaseAddressFromROM(mem, ARMv7_M_ROM_TABLE.ROMETM);

			if (CoreSightUtil.compareCoreSightIDReg (mem, etmBase, CoreSightID.ETM_M3)) {
				setEtmM3Present (true);
				Reporter.trace("com.fenvavio.etmetb", "ETM on M3");
			}
			else if (CoreSightUtil.compareCoreSightIDReg (mem, etmBase, CoreSightID.ETM_M4)){
				setEtmM4Present (true);
				Reporter.trace("com.fenvavio.etmetb", "ETM on M4");
			}
			else
				Reporter.trace("com.fenvavio.etmetb", "ETM not found.");
		} catch(Exception e) {
			Reporter.trace("com.fenvavio.etmetb", "ETM not found.");
		}

		try {
			dwtBase = getBaseAddressFromROM(mem, ARMv7_M_ROM_TABLE.ROMDWT);
			if(CoreSightUtil.compareCoreSightIDReg(mem, dwtBase, CoreSightID.DWTv7)) {
				setDwtPresent(true);
				Reporter.trace("com.fenvavio.etmetb", "DWT found.");
			}
			else
				Reporter.trace("com.fenvavio.etmetb", "DWT not found.");
		} catch(Exception e) {
			Reporter.trace("com.fenvavio.etmetb", "DWT not found.");
		}

		try {
			itmBase = getBaseAddressFromROM(mem, ARMv7_M_ROM_TABLE.ROMITM);

			if(CoreSightUtil.compareCoreSightIDReg(mem, itmBase, CoreSightID.CSITM)) {
				Reporter.trace("com.fenvavio.etmetb", "ITM found.");
				setItmPresent(true);
			}
			else
				Reporter.trace("com.fenvavio.etmetb", "ITM not found.");
		} catch(Exception e) {
			Reporter.trace("com.fenvavio.etmetb", "ITM not found.");
		}

		try {
			etbBase = discoverEtbBaseAddress();

			if(CoreSightUtil.compareCoreSightIDReg(mem, etbBase, CoreSightID.CSETB)) {
				setEtbPresent (true);
				Reporter.trace("com.fenvavio.etmetb", "ETB found.");
			}
			else
				Reporter.trace("com.fenvavio.etmetb", "ETB not found.");
		} catch(Exception e) {
			Reporter.trace("com.fenvavio.etmetb", "ETB not found.");
		}

		mtbSearch(mem);

		try {
			mtbDwtBase = discoverMtbDwtBaseAddress();
			if(CoreSightUtil.compareCoreSightIDReg(mem, mtbDwtBase, CoreSightID.MTB_DWT)) {

				mtbDwtCSC = new MtbDwtCoreSightComponent(mtbDwtBase, mem);

				setMtbDwtPresent(true);
				Reporter.trace("com.fenvavio.etmetb", "MTB_DWT found.");
			}
		} catch(Exception e) {
			Reporter.trace("com.fenvavio.etmetb", "MTB_DWT not found.");
		}

		try
		{
			// The funnel counts as present whenever its component constructor, which compares its
			// ID registers with the expected ones, does not throw.
			traceFunnelBase = discoverTraceFunnelBaseAddress();
			traceFunnel = new TraceFunnelCoreSightComponenet(traceFunnelBase, mem);
			setTraceFunnelPresent(true);
			Reporter.trace("com.fenvavio.etmetb", "Trace funnel found.");
		}
		catch (Exception e)
		{
			Reporter.trace("com.fenvavio.etmetb", "Trace funnel not found.");
		}
	}
	
	/**
	 * Determine the addresses at which to look for a MTB.  If and only if a address defined 
	 * here proves to have a MTB will that address be used instead.
	 */
	private void mtbSearch(IRam mem) {
		
		int[] candidateAddresses =
		{
				0x14000000, // NXP Cortex-M0+
				0xF0000000	// Freescale Cortex-M0+
		};
		
		// The first candidate that reports an MTB ID is used, and the search stops there.
		for(int candidateAddress : candidateAddresses) {
			try {
				if (CoreSightUtil.compareCoreSightIDReg(mem, candidateAddress, CoreSightID.MTB)) {
					mtbBase = candidateAddress;
					// The vendor is compared case-insensitively here. An NXP part gets the NXP MTB
					// component; every other vendor, including an empty one, gets the generic one.
					if (!"NXP".equalsIgnoreCase(findSiliconVendor(project)))
						mtbCSC = new MtbCoreSightComponent(mtbBase, mem);
					else
						mtbCSC = new NxpMtbCoreSightComponent(mtbBase, mem);
					setMtbPresent(true);
					Reporter.trace("com.fenvavio.etmetb", "MTB found.");
					return;
				}
			} catch(Exception e) {
				Reporter.trace("com.fenvavio.etmetb", "MTB not found.");
			}
		}
		
		// We couldn't find the MTB; mark the base address as unknown
		mtbBase = -1;
		// After this, mtbBase is -1 and mtbCSC stays null.
		Reporter.trace("com.fenvavio.etmetb", "MTB not found.");
	}

	private void setTraceFunnelPresent(boolean traceFunnelPresent)
	{
		this.traceFunnelPresent = traceFunnelPresent;
	}

	public boolean isTraceFunnelPresent()
	{
		return traceFunnelPresent ;
	}

	private int discoverTraceFunnelBaseAddress()
	{
		return 0xE0043000;
	}


	private int discoverMtbDwtBaseAddress()
	{
		return 0xF0001000;
	}

	private void setMtbPresent (boolean mtbPresent) {
		this.mtbPresent = mtbPresent;
	}

	private void setMtbDwtPresent (boolean mtbDwtPresent) {
		this.mtbDwtPresent = mtbDwtPresent;
	}

	public boolean isMtbDwtPresent () {
		return mtbDwtPresent;
	}

	public boolean isMtbPresent () {
		return mtbPresent;
	}

	protected int discoverEtbBaseAddress()
	{
		return 0xE0042000;
	}

	protected int discoverMtbBaseAddress()
	{
		return 0xF0000000;
	}

	private int getBaseAddressFromROM(IRam mem, ARMv7_M_ROM_TABLE romEntry) throws Exception {

		int ret = -1;
		// The method returns -1 unless the entry is marked present and has format 1.
		Register<ROM_TABLE_ENTRY> romEntryRegister = new Register<ROM_TABLE_ENTRY>(mem, romTableBase + romEntry.getOffset(), ROM_TABLE_ENTRY.class);

		if ((romEntryRegister.get(ROM_TABLE_ENTRY.ENTRY_PRESENT) == 1) && (romEntryRegister.get(ROM_TABLE_ENTRY.FORMAT) == 1)) {

			// ADDRESS_OFFSET counts 4 KB pages from the ROM table. For example, a field value of 3
			// gives 0x3000, and 0xE00FF000 + 0x3000 = 0xE0102000. Addresses at or above 0x80000000
			// are held as negative ints.
			int offset = romEntryRegister.get(ROM_TABLE_ENTRY.ADDRESS_OFFSET) << 12;

			ret = romTableBase + offset;
		}

		return ret;
	}

	private void findETMFeatures(IRam mem) throws Exception {

		// Without an ETM, etmFeatures and etmCounts stay null. etmSupports then returns false and
		// etmCount returns null.
		if(!isEtmPresent())
			return;

		Set<ETM_FEATURES> etmTempFeatures = new HashSet<ETM_FEATURES>();
		etmCounts = new HashMap<ETM_COUNTS, Integer>();

		/*
		 * Check for generic features
		 */

		// clear the sticky power down bit (if it needs clearing!)
		CoreSightUtil.unlockRegisters(etmBase, mem);

		rETMCR = new Register<ETMCR>(mem, etmBase, ETMCR.class);

		// The ETMCR power-down bit is cleared only after unlocking, and before the ETMCCR, ETMIDR
		// and ETMSCR reads that follow.
		rETMCR.setValueDelayed(ETMCR.ETMPowerDown, 0);
		rETMCR.setValue(mem, etmBase);

		//find the ETM major/minor version etc.
		rETMCCR = new Register<ETMCCR>(mem, etmBase, ETMCCR.class);

		// bail here - this is a primitive ETM design that either we don't understand or don't support
		if (rETMCCR.get(ETMCCR.isETMIDRpresent) != 1) {
			// An ETM without ETMIDR makes the whole constructor fail, because findETMFeatures
			// rethrows.
			throw new IllegalStateException("This configuration of ETM is not supported (no ETMIDR register)");
		}

		rETMIDR = new Register<ETMIDR>(mem, etmBase, ETMIDR.class);

		setMajorVersion(rETMIDR.get(ETMIDR.MajorETMArch));
		setMinorVersion(rETMIDR.get(ETMIDR.MinorETMArch));

		// Because this feature is always added, etmTempFeatures is never empty when it is copied
		// at the end. EnumSet.copyOf throws on an empty plain Collection.
		etmTempFeatures.add(ETM_FEATURES.ETMIDR_PRESENT);

		if (rETMIDR.get(ETMIDR.BranchPacket) == 1) {
			etmTempFeatures.add(ETM_FEATURES.ALTERNATIVE_BRANCH_PACKET);
		}

		if (rETMIDR.get(ETMIDR.Security) == 1) {
			etmTempFeatures.add(ETM_FEATURES.SECURITY_EXTENSIONS);
		}

		if (rETMIDR.get(ETMIDR.Thumb32) == 1) {
			etmTempFeatures.add(ETM_FEATURES.THUMB_32_SUPPORT);
		}

		if (rETMIDR.get(ETMIDR.PCfirst) == 1) {
			etmTempFeatures.add(ETM_FEATURES.PC_FIRST);
		}

		if(rETMCCR.get(ETMCCR.TraceStartStopPresent) == 1) {
			etmTempFeatures.add(ETM_FEATURES.TRACE_START_STOP_PRESENT);
		}

		// find out if ETMSCR is readable (meaning other registers can be read too..)
		rEtmSCR = new Register<ETMSCR>(mem, etmBase, ETMSCR.class);

		if(rETMCCR.get(ETMCCR.HasFIFOFULL) == 1 &&
				rEtmSCR.get(ETMSCR.FIFOFULL) == 1) {

			etmTempFeatures.add(ETM_FEATURES.HAS_FIFOFULL);

			Register<ETMFFLR> fflr = new Register<ETMFFLR>(mem, etmBase, ETMFFLR.class);
			// The current level is read first so it can be restored after the probe. The probe
			// writes all ones and reads back the highest level the register keeps, which is taken
			// as the FIFO depth.
			int value = fflr.get(ETMFFLR.FIFO_FULL_LEVEL);

			// write max value to the register
			fflr.setValue(ETMFFLR.ALL_BITS, -1, mem, etmBase);

			// Without this re-read, get would return the cached value instead of what the hardware
			// kept.
			fflr.refresh(mem, etmBase);

			// read back the max value supported by the register - max value supported is the depth of the FIFO
			etmCounts.put(ETM_COUNTS.FIFO_DEPTH, fflr.get(ETMFFLR.FIFO_FULL_LEVEL));
			// write back the original value
			fflr.setValue(ETMFFLR.FIFO_FULL_LEVEL, value, mem, etmBase);

		}

		etmCounts.put(ETM_COUNTS.CONTEXT_COMPARATORS, rETMCCR.get(ETMCCR.NumContextComp));

		etmCounts.put(ETM_COUNTS.EXTERNAL_OUTPUTS, rETMCCR.get(ETMCCR.NumExternalOutputs));

		etmCounts.put(ETM_COUNTS.EXTERNAL_INPUTS, rETMCCR.get(ETMCCR.NumExternalInputs));

		if(rETMCCR.get(ETMCCR.SequencerPresent) == 1) {
			etmTempFeatures.add(ETM_FEATURES.SEQUENCER_PRESENT);
		}

		etmCounts.put(ETM_COUNTS.COUNTERS, rETMCCR.get(ETMCCR.NumCounters));

		etmCounts.put(ETM_COUNTS.MMDECODER_INPUTS, rETMCCR.get(ETMCCR.NumMMdecoderInputs));

		etmCounts.put(ETM_COUNTS.DATA_COMPARATORS, rETMCCR.get(ETMCCR.NumDataComparators));

		etmCounts.put(ETM_COUNTS.PAIR_ADDRESS_COMPARATORS, rETMCCR.get(ETMCCR.NumPairAddComparators));


		/*!
		 *  ETMCCER is only available on v3.1 or higher systems
		 */
		if(getMajorVersion() == EtmMajorArch.ETMv3.ordinal() && getMinorVersion() >= 1) {

			// ETMCCER is read only for ETMv3 with minor version 1 or higher. Otherwise none of its
			// features or counts are recorded.
			Register<ETMCCER> etmccer= new Register<ETMCCER>(mem, etmBase, ETMCCER.class);

			if(etmccer.get(ETMCCER.TimestampingImplemented) == 1) {

				etmTempFeatures.add(ETM_FEATURES.TIMESTAMPING_IMPLEMENTED);

				if(etmccer.get(ETMCCER.TimestampPacketSize) == 1) {
					etmTempFeatures.add(ETM_FEATURES.TIMESTAMP_64_BIT);
				}

				if(etmccer.get(ETMCCER.TimestampPacketEncoding) == 1) {
					etmTempFeatures.add(ETM_FEATURES.TIMESTAMP_NATUAL_ENCODING);
				}
			}

			if(etmccer.get(ETMCCER.ReduceFuncCounter) == 1) {
				etmTempFeatures.add(ETM_FEATURES.REDUCED_COUNTER_1);
			}

			if(etmccer.get(ETMCCER.VirtualizationExtensions) == 1) {
				etmTempFeatures.add(ETM_FEATURES.VIRTUALIZATION_EXTENSIONS);
			}

			if(etmccer.get(ETMCCER.ETMEIBCR_implemented) == 1) {
				etmTempFeatures.add(ETM_FEATURES.ETMEIBCR_IMPLEMENTED);
			}

			if(etmccer.get(ETMCCER.CanUseEmbeddedICEwatchpoints) == 1) {
				etmTempFeatures.add(ETM_FEATURES.CAN_USE_EMBED_ICE_WATCHPOINTS);
			}

			// support for embedded ice watchpoints was added in ETMv3.4, so need to handle v3.1--v3.3 specially
			if(sinceVersion(EtmMajorArch.ETMv3, 4)) {
				// Before ETMv3.4 the input count is not read from ETMCCER; it is fixed at 2.
				etmCounts.put(ETM_COUNTS.EMBEDDED_ICE_WATCHPOINT_INPUTS, etmccer.get(ETMCCER.NumEmbeddedICEwatchpointInputs));
			} else {
				// assume that there are 2
				etmCounts.put(ETM_COUNTS.EMBEDDED_ICE_WATCHPOINT_INPUTS, 2);
			}

			etmCounts.put(ETM_COUNTS.INSTRUM_RESOURCES, etmccer.get(ETMCCER.NumInstrumResources));

			if(etmccer.get(ETMCCER.DataAddressCompNotSupported) == 1) {
				etmTempFeatures.add(ETM_FEATURES.DATA_ADDR_COMP_NOT_SUPPORTED);
			}

			if(etmccer.get(ETMCCER.AllRegistersReadable) == 1) {
				etmTempFeatures.add(ETM_FEATURES.ALL_REGISTERS_READABLE);
			}

			etmCounts.put(ETM_COUNTS.EXTENDED_EXTERNAL_INPUT_SELECTORS, etmccer.get(ETMCCER.NumExtendedExternalInputSelectors));

			etmCounts.put(ETM_COUNTS.EXTENDED_EXTERNAL_INPUT_BUS_SIZE, etmccer.get(ETMCCER.ExtendedExternalInputBusSize));
		}

		//!<  do this quick test to see if the baseline sync frequency is settable
		if(etmTempFeatures.contains(ETM_FEATURES.ALL_REGISTERS_READABLE)) {

			// This probe only runs when ETMCCER says all registers are readable. Without that, the
			// read-back could not be trusted.
			Register<ETMSYNCFR> etmsyncfr = new Register<ETMSYNCFR>(mem, etmBase, ETMSYNCFR.class);

			int value = etmsyncfr.get(ETMSYNCFR.SYNC_FREQ);

			etmsyncfr.setValue(ETMSYNCFR.ALL_BITS, -1, mem, etmBase);

			// A SYNC_FREQ other than 1024 after writing all ones is taken as settable. The
			// original value is written back afterward in either case.
			if(etmsyncfr.get(ETMSYNCFR.SYNC_FREQ) != 1024) {
				etmTempFeatures.add(ETM_FEATURES.SYNC_FREQ_SETABLE);
			}

			etmsyncfr.setValue(ETMSYNCFR.ALL_BITS, value, mem, etmBase);
		}

		// done scanning - keep result
		etmFeatures = EnumSet.copyOf(etmTempFeatures);
	}


	/**
	 * Returns true if the target supports the specified feature, false if it does not
	 *
	 * @param feature - the feature to be queried
	 * @return boolean
	 */
	public boolean etmSupports(ETM_FEATURES feature) {
		if (etmFeatures == null)
			return false;

		return etmFeatures.contains(feature);
	}

	/**
	 * Returns the count for the queried item
	 *
	 * @param countQuery - the item whose quantity is queried
	 * @return Integer
	 */
	public Integer etmCount(ETM_COUNTS countQuery) {
		// The null check is on etmFeatures, because both maps are filled by the same scan.
		if (etmFeatures == null)
			return null;

		return etmCounts.get(countQuery);
	}

	/**
	 * Compares the version information retrieved from the ETM to an offered value.
	 * Returns true if the major.minor values of the ETM are the same or greater than
	 * those given, false if less.
	 *
	 * @param major
	 * @param minor
	 * @return
	 */
	private boolean sinceVersion(EtmMajorArch major, int minor) {

		// The major version read from ETMIDR is compared with an enum ordinal, so the order of
		// EtmMajorArch constants must match the architecture numbers the hardware reports. For
		// example, with the ETM at v3.5, sinceVersion(ETMv3, 4) is true; at v3.3 it is false. Any
		// higher major version passes, whatever the minor version.
		if (getMajorVersion() > major.ordinal() ||
			(getMajorVersion() == major.ordinal()) && getMinorVersion() >= minor) {
			return true;
		}


		return false;
	}

	private void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	private void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public DwtFeatureCheck getDwtFeatures() {
		return this.dwtFeatures;
	}

	public int getEtmBase() {
		return this.etmBase;
	}

	public int getMtbBase() {
		return this.mtbBase;
	}

	public int getEtbBase() {
		return this.etbBase;
	}

	public EtbFeatures getEtbFeatures() {
		return this.etbFeatures;
	}

	public boolean save(IMemento memento) {
		IMemento elem = memento.createChild(TAG_FEATURES);
		elem.putInteger(TAG_VERSION_MAJOR, majorVersion);
		elem.putInteger(TAG_VERSION_MINOR, minorVersion);
		saveBaseAddresses(elem);
		// A part without an ETM, such as an MTB-only part, has no ETM features or counts and may
		// have no DWT or ETB features; only what was found is saved.
		if (etmFeatures != null) {
			saveEtmFeatures(elem);
			saveEtmCounts(elem);
		}
		if (this.dwtFeatures != null)
			this.dwtFeatures.save(elem);
		if (this.etbFeatures != null)
			this.etbFeatures.save(elem);

		return true;
	}
	private void saveEtmFeatures(IMemento memento) {
		IMemento elem = memento.createChild(TAG_ETM_FEATURES);
		for (ETM_FEATURES f : etmFeatures) {
			IMemento s = elem.createChild(TAG_ETM_SUPPORTED);
			s.putString(TAG_ID_KEY, f.name());
		}
	}


	private static EnumSet<ETM_FEATURES> loadEtmFeatures(IMemento memento) throws IOException {

		IMemento elem = memento.getChild(TAG_ETM_FEATURES);
		if (elem == null) {
			throw new IOException("Unable to load ETM Features - can't find the element following element in the Memento: " + TAG_ETM_FEATURES);
		}
		IMemento[] kids = elem.getChildren(TAG_ETM_SUPPORTED);
		Set<ETM_FEATURES> features = new HashSet<ETM_FEATURES>(kids.length);
		for (IMemento mem : kids) {
			features.add(ETM_FEATURES.valueOf(mem.getString(TAG_ID_KEY)));
		}

		return EnumSet.copyOf(features);
	}

	private void saveEtmCounts(IMemento memento) {
		IMemento elem = memento.createChild(TAG_COUNTS);
		for (Map.Entry<ETM_COUNTS, Integer> e : etmCounts.entrySet()) {
			// Count entries reuse the Supported child name. loadEtmCounts reads them back under
			// TAG_COUNTS with the same name.
			IMemento s = elem.createChild(TAG_ETM_SUPPORTED);
			s.putString(TAG_ID_KEY, e.getKey().name());
			s.putInteger(TAG_COUNT, e.getValue());
		}
	}

	private static Map<ETM_COUNTS, Integer> loadEtmCounts(IMemento memento) throws IOException {
		IMemento elem = memento.getChild(TAG_COUNTS);
		if (elem == null) {
			throw new IOException("Unable to load ETM Features - can't find the element following element in the Memento: " + TAG_ETM_FEATURES);
		}
		IMemento[] kids = elem.getChildren(TAG_ETM_SUPPORTED);
		Map<ETM_COUNTS, Integer> counts = new HashMap<ETM_COUNTS, Integer>(kids.length);
		for (IMemento mem : kids) {
			counts.put(ETM_COUNTS.valueOf(mem.getString(TAG_ID_KEY)), mem.getInteger(TAG_COUNT));
		}

		return counts;
	}

	/**
	 * Only these four bases are written, and loadBaseAddresses reads the same four tags back.
	 */
	private void saveBaseAddresses(IMemento memento) {

		IMemento elem = memento.createChild(TAG_ETB);
		elem.putInteger(TAG_ADDRESS, etbBase);

		elem = memento.createChild(TAG_ETM);
		elem.putInteger(TAG_ADDRESS, etmBase);

		elem = memento.createChild(TAG_ITM);
		elem.putInteger(TAG_ADDRESS, itmBase);

		elem = memento.createChild(TAG_DWT);
		elem.putInteger(TAG_ADDRESS, dwtBase);
	}

	private void loadBaseAddresses(IMemento memento) throws IOException {
		etbBase = readAddress(memento, TAG_ETB);
		etmBase = readAddress(memento, TAG_ETM);
		itmBase = readAddress(memento, TAG_ITM);
		dwtBase = readAddress(memento, TAG_DWT);
	}

	private int readAddress(IMemento parent, String id) throws IOException {
		// A missing child tag is not turned into an IOException here; only a missing Address value
		// is.
		Integer value = parent.getChild(id).getInteger(TAG_ADDRESS);
		if (value != null) {
			return value.intValue();
		}
		throw new IOException("unable to read " + id);
	}

	public boolean isEtbPresent() {
		return etbPresent;
	}

	private void setEtbPresent(boolean etbPresent) {
		this.etbPresent = etbPresent;
	}

	/**
	 * getBaseAddresses sets at most one of the M3 and M4 flags.
	 */
	public boolean isEtmPresent (){
		if (etmM3Present || etmM4Present)
			return true;
		return false;
	}

	private void setEtmM4Present (boolean etmM4Present) {
		this.etmM4Present = etmM4Present;
	}

	private void setEtmM3Present (boolean etmM3Present) {
		this.etmM3Present = etmM3Present;
	}

	public boolean isEtmM3Present (){
		return etmM3Present;
	}

	public boolean isEtmM4Present (){
		return etmM4Present;
	}

	private void setDwtPresent(boolean dwtPresent) {
		this.dwtPresent = dwtPresent;
	}

	public boolean isDwtPresent() {
		return dwtPresent;
	}

	private void setItmPresent(boolean itmPresent) {
		this.itmPresent = itmPresent;
	}

	public boolean isItmPresent() {
		return itmPresent;
	}

	public void setEtbBase(int etbBase) {
		this.etbBase = etbBase;
	}

	public int getItmBase() {
		return itmBase;
	}

	public int getDwtBase() {
		return dwtBase;
	}

	public MtbCoreSightComponent getMtbCoreSightComponent()
	{
		return mtbCSC;
	}

	public MtbDwtCoreSightComponent getMtbDwtCoreSightComponent()
	{
		return mtbDwtCSC;
	}

	public TraceFunnelCoreSightComponenet getTraceFunnelCoreSightComponenet()
	{
		return this.traceFunnel;
	}
}

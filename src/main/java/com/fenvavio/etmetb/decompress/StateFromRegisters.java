package com.fenvavio.etmetb.decompress;

import com.fenvavio.etmetb.capture.IRam;
import com.fenvavio.etmetb.constants.EtmMajorArch;
import com.fenvavio.etmetb.constants.InstructionSet;
import com.fenvavio.etmetb.registers.ETMCCR;
import com.fenvavio.etmetb.registers.ETMCR;
import com.fenvavio.etmetb.registers.ETMIDR;
import com.fenvavio.etmetb.registers.Register;

import org.eclipse.ui.IMemento;

/**
 * This class declares its own instructionSet, inHypervisorMode and inNonSecureState fields, which
 * hide the ones in State. Its overriding accessors use only these copies, so the State fields stay
 * at their defaults.
 */
public class StateFromRegisters extends State {

	/** Arm instruction set as defined in the inst-interfvace document */
	private InstructionSet instructionSet;
	/** state change is required to andle the uncompressed addressing for secure/hyperviso mode */
	private boolean inHypervisorMode = false;
	private boolean inNonSecureState = false;
	private IRam memory;
	/**
	 * ETM_base is -1 and memory is null when the state was restored from a memento. Registers are
	 * then never read from memory.
	 */
	private int ETM_base;
	private Register<ETMCCR> rETMCCR;
	private Register<ETMIDR> rETMIDR;
	private Register<ETMCR> rETMCR;
	private static final String TAG_REGISTERS = "Registers";
	
	/**
	 * Creates a State from the registers read out of memory
	 * @param r The memory to read the registers from
	 * @param etmBase The base address of this ETM to read the registers from
	 * @throws Exception
	 */
	
	public StateFromRegisters(IRam r, int etmBase) throws Exception{
		// The base address and memory must be set before loadRegisters, because it reads through
		// both.
		this.ETM_base = etmBase;
		this.memory = r;
		loadRegisters();
	}
	
	public StateFromRegisters(IMemento memento) throws Exception{
		super(memento);
		this.ETM_base = -1;
		this.memory = null;
		IMemento memRegs = memento.getChild(TAG_REGISTERS);
		
		
		//Read in ETMCCR always, ETMIDR sometimes
		rETMCCR = new Register<ETMCCR>(memRegs, ETMCCR.class);
		// ETMIDR is stored only when ETMCCR says it is present. Otherwise rETMIDR stays null and
		// both version numbers stay 0.
		if(rETMCCR.get(ETMCCR.isETMIDRpresent) == 1){
			rETMIDR = new Register<ETMIDR>(memRegs, ETMIDR.class);
		}

		//I don't know what f$%&ing state I'm in so in case I'm in v4.2 the majorVersion and minorVersion might be different (4.2 should be identified by ETMIDR)
		//Surely I can remember the number from ETMIDR?
		if(rETMCCR.get(ETMCCR.isETMIDRpresent) == 1){
			// The version comes only from ETMIDR. isAlternativeBranchEncoding depends on it.
			this.setMajorVersion(rETMIDR.get(ETMIDR.MajorETMArch));
			this.setMinorVersion(rETMIDR.get(ETMIDR.MinorETMArch));
		}
		
		rETMCR = new Register<ETMCR>(memRegs, ETMCR.class);
	}

	/**
	 * Creates a State object from a set of ETM registers.
	 * @param eTMCCR
	 * @param eTMIDR
	 * @param eTMCR
	 */
	public StateFromRegisters(Register<ETMCCR> eTMCCR, Register<ETMIDR> eTMIDR,Register<ETMCR> eTMCR){
		this.rETMCCR = eTMCCR;
		this.rETMIDR = eTMIDR;
		this.rETMCR = eTMCR;
		
		if(rETMCCR.get(ETMCCR.isETMIDRpresent) != 1){
			eTMIDR = null;
		}

		//I don't know what f$%&ing state I'm in so in case I'm in v4.2 the majorVersion and minorVersion might be different (4.2 should be identified by ETMIDR)
		//Surely I can remember the number from ETMIDR?
		if(rETMCCR.get(ETMCCR.isETMIDRpresent) == 1){
			this.setMajorVersion(rETMIDR.get(ETMIDR.MajorETMArch));
			this.setMinorVersion(rETMIDR.get(ETMIDR.MinorETMArch));
		}
	}


	
	/**
	 * Reads ETMCCR, ETMIDR (if present) and ETMCR from memory
	 * @throws Exception 
	 */
	private void loadRegisters() throws Exception{
		int val;
		//Read in ETMCCR & ETMIDR
		
		//Assume the processor is stopped? Therefore no trace and reading is ok?
		val = memory.read32(this.ETM_base + ETMCCR.offset);
		// ETMCCR is read first because its isETMIDRpresent bit decides whether ETMIDR is read at
		// all. ETMCR is read last, at offset 0 from the base.
		rETMCCR = new Register<ETMCCR>(val, ETMCCR.class);
		if(rETMCCR.get(ETMCCR.isETMIDRpresent) == 1){
			val = memory.read32(this.ETM_base + ETMIDR.BranchPacket.getOffset());
			rETMIDR = new Register<ETMIDR>(val, ETMIDR.class);
		}

		//I don't know what f$%&ing state I'm in so in case I'm in v4.2 the majorVersion and minorVersion might be different (4.2 should be identified by ETMIDR)
		//Surely I can remember the number from ETMIDR?
		if(rETMCCR.get(ETMCCR.isETMIDRpresent) == 1){
			this.setMajorVersion(rETMIDR.get(ETMIDR.MajorETMArch));
			this.setMinorVersion(rETMIDR.get(ETMIDR.MinorETMArch));
		}
		
		val = memory.read32(this.ETM_base + ETMCR.offset);
		rETMCR= new Register<ETMCR>(val, ETMCR.class);
	}
	
	/**
	 * Set to true to use the second encoding scheme for branch packers, otherwise it is the first <br>
	 * 0 to N using 3 or 4 bit encoding for branch address <br>
	 * <i>ARM architecture allows 1/2 carry bit encoding, that is the top/ microsoft half word ands with old address when shifted off
	 * </i> */
	public void setBranchEncoding(boolean branchEncoding) {
		//Not used, inferred from ETMIDR.BranchPacket reg
		;
	}

	/**
	 * Remember which branch address encoding scheme to use when decompressing subsequent instructions.
	 * @return True if the alternative method should be used
	 */
	public boolean isAlternativeBranchEncoding() {
		// The branch encoding is taken from ETMIDR only for version 3.4 or later; earlier versions
		// always give false. setBranchEncoding is ignored here. In the constructors shown, the
		// version is set only when ETMIDR was read, so rETMIDR is not null past this check.
		if(this.sinceVersion(EtmMajorArch.ETMv3, 0x4)){ //See ETMIDR, EncodeBranchPacket
			//Second branch packet encoding scheme is in use when ETMIDR.BranchPacket == 1
			if(rETMIDR.get(ETMIDR.BranchPacket) == 1){
				return true;
			}else
				return false;
		}
		return false;
	}

	/**
	 * Set the current Instruction set in operation for future disassembler calls.
	 * These instruction sets are the one from the ARM ETM Interface document, not necessarily ARM ARM
	 * <br> <b>I don't think this matchin ETM doc is correct, see InstructionSet class</b>
	 * @param instructionSet One of the arm instruction set
	 * @see InstructionSet
	 */
	public void setInstructionSet(InstructionSet instructionSet) {
		this.instructionSet = instructionSet;
	}

	/**
	 * Get the current Instruction Set from the state.
	 * This is a bit awkward! Technically, you should only get from the current state if there have been no IB packtes since the last branch
	 * <br> Massive repeat of code as per the PC, who creates it? Do see other strategies...
	 * <br> <b>I don't think this matchin ETM doc is correct, see InstructionSet class</b>
	 * @return The current instruction set
	 * @see InstructionSet
	 */
	public InstructionSet getInstructionSet() {
		return instructionSet;
	}


	/**
	 * State change to setup up the uncompresed addressing for secure/hyperviso mode.
	 * Remember the instruction should be as recovered from previous executed call.
	 *<p><b>TODO: fix viz, isDebugRequest() == true)</b>
	 * </p><i>((DirectBranch) i).isLengthAB() == true)</i>
	 * */
	public void setHypervisorMode(boolean inHypervisorMode){
		this.inHypervisorMode = inHypervisorMode;
	}

	/**
	 * Presumably should be read after executing the instruction
	 * @return True if the last executed instruction meant we are in hypervisor mode
	 * @see setHypervisorMode
	 */
	public boolean inHypervisorMode(){
		return inHypervisorMode;
	}



	/**
	 * Remember if the trace was in the non-secure state
	 * @param inNonSecureState True is the trace was in non-secure state
	 */
	public void setInNonSecureState(boolean inNonSecureState) {
		this.inNonSecureState = inNonSecureState;
	}

	/**
	 * return if the trace was in the non-secure state
	 * @return True is the trace was in non-secure state
	 */
	public boolean isInNonSecureState() {
		return this.inNonSecureState;
	}

	/**
	 * This and the next two getters read ETMCR directly, so setCycleAccurate and setContextIDsize
	 * inherited from State do not change what they return.
	 */
	public boolean isDataOnlyMode(){
		if(rETMCR.get(ETMCR.DataOnly) == 1)
			return true;
		else
			return false;
	}
	
	public boolean isCycleAccurate() {
		if(rETMCR.get(ETMCR.CycleAccurateTracing)== 1)
			return true;
		else
			return false;
	}

	public int getContextIDsize(){
		return rETMCR.get(ETMCR.ContextIDsize);
	}

	/**
	 * Return if this centric version is since the input versions. E.g. sinceVersion(EtmMajorArch.ETMv3, 4) returns true if version >= 3.4
	 * @param v The major version
	 * @param minor The minor version
	 * @return True for major.minor or later
	 */
	private boolean sinceVersion(EtmMajorArch v, int minor){
		// The major version is compared with the enum ordinal, so the ordinal of each EtmMajorArch
		// must equal its major number. For example, 3.5 against (ETMv3, 4) gives true only if
		// ETMv3 has ordinal 3.
		if((this.getMajorVersion() > v.ordinal()) || ((this.getMajorVersion() == v.ordinal()) && (this.getMinorVersion() >= minor))){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Save the state to a memento, almost useless, should really use project properties? Could store Registers?
	 * @param memento
	 * @return true if the State managed to save its contents to the Memento
	 */
	public boolean save(IMemento memento){
		//XXX do we want to store all registers or just the important ones? 
		//XXX all registers might fail to be read further in a long buffer
		IMemento memRegs = memento.createChild(TAG_REGISTERS);
		// ETMIDR is saved under the same condition the memento constructor uses to read it back.
		// The registers child is written before super.save adds the factory and features.
		rETMCCR.save(memRegs);
		if(rETMCCR.get(ETMCCR.isETMIDRpresent) == 1)
			rETMIDR.save(memRegs);
		rETMCR.save(memRegs);

		super.save(memento);
		return true;
	}
}

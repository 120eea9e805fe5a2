package com.fenvavio.etmetb.decompress;

import com.fenvavio.etmetb.configure.Features;
import com.fenvavio.etmetb.constants.InstructionSet;
import com.fenvavio.etmetb.disassembler.InstructionFactory;
import com.fenvavio.etmetb.manager.EtbProjectDetails;
import com.fenvavio.etmetb.views.EtbView;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.ui.IMemento;
import org.eclipse.ui.PlatformUI;

/**
 * State object, reflects the state of the decompressor-disassembler, extend downwards to provide ETMv3 and ETMv4 specific control
 * <br>
 * <em>Parsers for ETM3 and ETM4 must be "fresh" (i.e. previous state does not influence state/parsing past [first] ISYNC)
 *	<ul><li>
 * Currently does not cope with mixed architecture, both ETM3 and ETM4, in the TB (re-sync on TRACEID? Re-sync on ARCH change?)
 *	</li></ul></em>
 */
public class State
{
	/**
	 * Set to true to use the second encoding scheme for branch packets, otherwise it is the first <br>
	 * 0 to N using 3 or 4 bit encoding for branch address <br>
	 * <i>TODO: The decompressBranch could just inspect data to see what to push?</i> */
	protected boolean branchEncoding;
	/** Arm instruction set as defined in the inst-interface document */
	protected InstructionSet instructionSet;
	/** This is the last bit of address put out for the reconstituted instruction set */
	protected int lastAddress;
	/** state change is required to andle the uncompressed addressing for secure/hyperviso mode */
	protected boolean inHypervisorMode = false;
	/**
	 * Non-secure flag. It starts false and changes only through setInNonSecureState.
	 */
	protected boolean inNonSecureState = false;
	/** True if data tracing is in use */
	private boolean isDataTracing = false;
	/** When parsing atoms from the data stream, they are stored here */
	protected List<InstructionAtom> atoms;
	/** Program Counter - this is the latest PC value executed by the core. <br><b>TODO: This is all a bit messy</b> */
	private Integer pc;
	/** Reference to the instruction factory in charge of creating instructions and related activities
	 * <br><em>TODO: Should this be instantiated and remembered from the start? Does this make sense for dual support of run-control too?</em>
	 * */
	private InstructionFactory instructionFactory;
	/** keeps track of how many Context ID bits are present in the packet */
	protected int contextIDsize;
	/** Current Context ID, part of the state as P-Hdrs only indicate when CID needs updating <br><b>TODO: Should initialise CID to 0</b> */
	private int currentContextID;
	/** Cycle accurate is configured */
	private boolean isCycleAccurate;
	/** Eugh! Time stamps happen, but it's a different packet */
	private long lastTimeStamp;
	/** Need to remember what Feature options an ETM is configured with */
	private Features features;
	/** Store the major version for this State, should be 3 or 4 */
	private int majorVersion;
	/** Store the minor version for this State... apparently it does matter! So store it all :) */
	private int minorVersion;


	/// Constructors ///////////////////////////////////////////////////////////

	public State(){}

	/**
	 * Allow the State object to attempt to restore itself from a memento
	 * @param memento State Memento
	 * @throws IOException Throws it up from trying to restore the InstructionFactory
	 */
	public State(IMemento memento) throws IOException{
		// The instruction factory is restored first, so an IOException from it ends the
		// constructor before the features are looked up.
		instructionFactory = new InstructionFactory(memento);

		// This needs a running workbench whose active page has the EtbView open. findView returns
		// null when the view is not open, and then there are no project details.
		EtbView etbView = (EtbView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("com.fenvavio.etmetb.views.EtbView");
		EtbProjectDetails ps = etbView == null ? null : etbView.getProjectDetailsFromEtbService();
		// Without project details the constructor throws instead of leaving features null, so a
		// State restored from a memento always has features.
		if(ps !=null){
			features = ps.getFeatures(memento);
		}
		else
			throw new NullPointerException("Unable to restore state as there is no EtbService");
	}




	/// Accessors ///////////////////////////////////////////////////////////

	/**
	 * Set to true to use the second encoding scheme for branch packers, otherwise it is the first <br>
	 * 0 to N using 3 or 4 bit encoding for branch address <br>
	 * <i>ARM architecture allows 1/2 carry bit encoding, that is the top/ microsoft half word ands with old address when shifted off
	 * </i> */
	public void setBranchEncoding(boolean branchEncoding) {
		this.branchEncoding = branchEncoding;
	}

	/**
	 * Remember which branch address encoding scheme to use when decompressing subsequent instructions.
	 * @return True if the alternative method should be used
	 */
	public boolean isAlternativeBranchEncoding() {
		return branchEncoding;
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
	 * Update the state with the last address issued to the disassembler.
	 * <br>I think the 7 bit AB encoders of the instructions only work on 1's if returning.
	 * So the thinking is that if a thread is returning from error/hypervisor mode the problem is uncompressed. <br>
	 * <br> As for all the state setters, this information has to be stored and recovered/kept for the next execute
	 * @param lastAddress Address the disassembler has just 'executed' and stored for AB branches
	 * @see #inHypervisorMode() */
	public void setLastAddress(int lastAddress) {
		this.lastAddress = lastAddress;
	}

	/**
	 *
	 * @return The last address the disassembler has 'executed' and stored for AB branches
	 * @see #inHypervisorMode() */
	public int getLastAddress() {
		return lastAddress;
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

	public void setContextIDsize(int contextIDsize)
	{
		// Only 0 to 3 are accepted. Any other value throws and leaves the previous size in place.
		if(0 <= contextIDsize && contextIDsize <= 3)
			this.contextIDsize = contextIDsize;
		else throw new IllegalArgumentException(
				"Context ID size must be in the range [0,3] but got" + contextIDsize);
	}

	public int getContextIDsize()
	{
		return contextIDsize;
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
		return inNonSecureState;
	}



	public void setAtoms(List<InstructionAtom> a)
	{
		this.atoms = a;
	}

	/**
	 * Not very efficient
	 * @return Latest smaller of atom list
	 */
	public List<InstructionAtom> getAtoms()
	{
		// The list is created on first use, so this never returns null, even after setAtoms(null).
		// Callers get the stored list itself, so changes they make to it change this State.
		if(atoms == null)
			atoms = new LinkedList<InstructionAtom>();
		return atoms;
	}

	public boolean isCycleAccurate() {
		return isCycleAccurate;
	}

	public void setCycleAccurate(boolean isCycleAccurate) {
		this.isCycleAccurate = isCycleAccurate;
	}

	public void setDataTracing(boolean isDataTracing) {
		this.isDataTracing = isDataTracing;
	}

	public boolean isDataTracing() {
		return isDataTracing;
	}

	public void setCurrentContextID(int currentContextID) {
		this.currentContextID = currentContextID;
	}

	public int getCurrentContextID() {
		return currentContextID;
	}

	/**
	 * TimeStampPacket reads this value as the base for the next packet and writes its decoded
	 * result back here, so it must hold the natural (not gray-encoded) value.
	 */
	public void setLastTimeStamp(long l) {
		this.lastTimeStamp = l;
	}

	public long getLastTimeStamp() {
		return lastTimeStamp;
	}

	public void setFeatures(Features fs){
		this.features = fs;
	}

	public Features getFeatures(){
		return this.features;
	}

	/**
	 * Save the state to a memento, almost useless, should really use project properties? Could store Registers?
	 * @param memento
	 * @return true if the State managed to save its contents to the Memento
	 */
	public boolean save(IMemento memento){
		// Members that were never set are skipped. The result is always true.
		if(instructionFactory !=null){
			instructionFactory.save(memento);
		}

		if(features != null){
			features.save(memento);
		}


		return true;
	}

	/**
	 * Set the major version for this state, should be 3 or 4
	 * @param majorVersion
	 */
	protected void setMajorVersion(int majorVersion) {
		// Only subclasses and classes in this package can set the version. Until then it stays 0.
		this.majorVersion = majorVersion;
	}

	/**
	 * Return the major version for this state
	 * @return the majorVersion
	 */
	public int getMajorVersion() {
		return majorVersion;
	}

	/**
	 * Set the minor version for this state
	 * @param minorVersion
	 */
	protected void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}

	/**
	 * Return the minor version for this state
	 * @return the minorVersion
	 */
	public int getMinorVersion() {
		return minorVersion;
	}

	/**
	 * Set the PC for this State, should be from last executed packet/instruction? It can't be trusted
	 * @param pc the pc to set
	 */
	public void setPc(Integer pc) {
		// This is an Integer, so null means no PC is known yet.
		this.pc = pc;
	}

	/**
	 * Returns what the PC should be for the current trace, saved from last execute call?
	 * @return the pc
	 */
	public Integer getPc() {
		return pc;
	}


	public void setInstructionFactory(InstructionFactory instructionFactory) {
		this.instructionFactory = instructionFactory;
	}

	public InstructionFactory getInstructionFactory() {
		return instructionFactory;
	}
}

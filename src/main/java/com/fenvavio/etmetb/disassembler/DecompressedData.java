package com.fenvavio.etmetb.disassembler;

import com.fenvavio.etmetb.decompress.ASyncPacket;
import com.fenvavio.etmetb.decompress.BranchAddressPacket;
import com.fenvavio.etmetb.decompress.ErrorParsingPacket;
import com.fenvavio.etmetb.decompress.ISyncPacket;
import com.fenvavio.etmetb.decompress.IgnorePacket;
import com.fenvavio.etmetb.decompress.InfoPacket;
import com.fenvavio.etmetb.decompress.PHeaderPacketWrapper;
import com.fenvavio.etmetb.decompress.Packet;
import com.fenvavio.etmetb.decompress.TimeStampPacket;
import com.fenvavio.etmetb.decompress.TriggerPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;

/**
 * Holds all the decompressed stuff from the trace buffer
 *
 */

public class DecompressedData {

	// The actual instructions from the trace buffer
	private final InstructionLite[] fInstructions;

	/**
	 * Request progress only moves forward: NOT_STARTED, then REQUESTED_INSTRUCTIONS once every
	 * request is issued, then COMPLETED once all have answered.
	 */
	private enum CacheRequestState {
		NOT_STARTED, REQUESTED_INSTRUCTIONS, COMPLETED
	}

	// This is the cache had by the instructionFactory
	// These instructions should be in the cache!
	protected final DisInstructionCache fCache;

	protected Set<Integer> fInstructionSet = new HashSet<Integer>();								// Set of all the unique instructions in the trace buffer
	/**
	 * A concurrent set, because request completions remove entries while progress may be read.
	 */
	private final Set<Integer> fInstructionSetOutstanding = new ConcurrentSkipListSet<Integer>();  	// Set of all the instructions that have not yet been returned

	/**
	 * For all three indices, -1 means not seen yet; otherwise the value is the index of the
	 * instruction that follows the packet.
	 */
	private int firstISyncIndex = -1;             												// Sometime the first InstructionSync occurs later in the trace and we need to discard previous trace entries
	private int firstASyncIndex = -1;             												// this variable is the index of the first ASync. Then the next Isync needs to be found and the stuff up to this point discarded
	private int firstISyncAfterASync = -1;           											// This is the index of the first ISync after an Async. Typically all the stuff up till then need not be displayed

	private List<Integer> fTriggerPacketInstructions = new ArrayList<Integer>(0); 				// A list of instruction indices where Trigger packets occured

	private CacheRequestState cacheRequestState;

	// All the info packets that occur between instructions
	protected Map<Integer, InstructionPacketInfo> fInstPacketInfos = new HashMap<Integer, InstructionPacketInfo>();

	protected List<Packet> fPackets;

	// Mapping of all the time stamp packets to instructions!
	protected Map<Integer, TimeStampPacket> fTimeStampPackets = new HashMap<Integer, TimeStampPacket>();

	protected TimeStampPacket firstTimeStamp = null;

	/**
	 * All decoding and the cache requests happen here, so the instruction array is complete when
	 * the constructor returns.
	 */
	public DecompressedData( DisInstructionCache cache, List<Packet> packets) {
		fCache = cache;
		fPackets = packets;
		cacheRequestState = CacheRequestState.NOT_STARTED;
		fInstructions = decompressPackets();
	}

	/**
	 * Walks the packets once, in order. instCount is the index of the last instruction emitted, -1
	 * before any, so instCount + 1 is the instruction the next packet belongs to. Indices run from
	 * 0 without gaps.
	 */
	protected InstructionLite[] decompressPackets( ) {
		assert(fInstructionSet.isEmpty());
		List<InstructionLite> instList = new ArrayList<InstructionLite>();
		int instCount = -1 ;
		// pendingBranchPackets only ever holds branch address packets, at most one. pendingPackets
		// holds the other packets waiting for the next instruction.
		List<Packet> pendingBranchPackets = new ArrayList<Packet>();
		List<Packet> pendingPackets = new ArrayList<Packet>();
		for( Packet p : this.fPackets ) {
			if (p instanceof ASyncPacket) {
				processASync((ASyncPacket) p, instCount,pendingPackets);
			} else if (p instanceof ISyncPacket) {
				processISync((ISyncPacket) p, instCount,pendingPackets);
			} else if (p instanceof PHeaderPacketWrapper) {
				instCount = processPHeaderPacket((PHeaderPacketWrapper) p, instCount, pendingBranchPackets, pendingPackets, instList);
			} else if (p instanceof BranchAddressPacket) {
				processBranchPacket((BranchAddressPacket) p, pendingBranchPackets, pendingPackets);
			} else if (p instanceof ErrorParsingPacket) {
				processErrorParsingPacket((ErrorParsingPacket) p, pendingPackets);
			} else if (p instanceof IgnorePacket) {
				// Ignored
			} else if (p instanceof TriggerPacket) {
				// A trigger is recorded against the next instruction. appendToLastInstruction
				// moves it back one if no instruction follows.
				fTriggerPacketInstructions.add(instCount + 1); // remember where
																// the trigger
																// fired
				pendingPackets.add(p);
			} else if (p instanceof TimeStampPacket) {
				processTimeStampPacket((TimeStampPacket) p, instList);
			}else {
				pendingPackets.add(p);
			}
		}
		// These packets have no following instruction. A branch packet still pending here is not
		// attached.
		if (!pendingPackets.isEmpty()) {
			appendToLastInstruction(pendingPackets, instCount);
		}
		
		obtainAllInstructions();
		return instList.toArray(new InstructionLite[instList.size()]);
	}

	/**
	 * Attaches to the latest instruction. A stamp seen before any instruction is dropped, and a
	 * second stamp for the same instruction replaces the first in the map.
	 */
	private void processTimeStampPacket(TimeStampPacket p, List<InstructionLite> instructions) {
		if (!instructions.isEmpty()) {
			int instNum = instructions.size() - 1;
			fTimeStampPackets.put(instNum, p);
			if (firstTimeStamp == null) {
				firstTimeStamp = p;
			}
		}

	}

	/**
	 * With instsCount -1 the packets are dropped. Otherwise they are merged after a marker, e.g. 2
	 * existing packets and 3 pending give 6: the old two, the marker, then the three new ones.
	 */
	private void appendToLastInstruction(List<Packet> packets, int instsCount) {
		Packet packetArray[] = packets.toArray(new Packet[packets.size()]);
		// We have to backtrack and look at what was already there combined with the new packets that have no associated instruction
		if (instsCount == -1) {
			return; // There were not even one instruction
		}
		
		// We have outstanding packets and we need to handle these.
		Packet[] ipacks;
		if (fInstPacketInfos.containsKey(instsCount)) {
			Packet[] temp = fInstPacketInfos.get(instsCount).getPackets();
			
			ipacks = new Packet[temp.length+packets.size()+1];
			System.arraycopy(temp, 0, ipacks, 0, temp.length);
			ipacks[temp.length] = new InfoPacket(new byte[]{0}, 0, null,
					"The subsequent packets are associated with the next instruction (which was not traced).");
			System.arraycopy(packetArray, 0, ipacks, temp.length+1, packetArray.length);
		} else {
			Packet fInfo = new InfoPacket(new byte[]{0}, 0, null,
					"These packets are associated with the next instruction (which was not traced).");
			ipacks = new Packet[packets.size()+1];
			ipacks[0] = fInfo;
			System.arraycopy(packetArray, 0, ipacks, 1, packetArray.length);
		}
		fInstPacketInfos.put(instsCount, new InstructionPacketInfo(ipacks));
		/**
		 * check if there is a trigger that occured at the end of trace buffer.
		 * Tag that with instruction index numbers instsCount.
		 * An earlier instruction with a PHeaderPacket was added,
		 * but without the notification of the TriggerPacket (it is the last entry).
		 * The trigger, although it occured later, should be displayed along the previous PHeaderPacket.
		 */
		if ( !fTriggerPacketInstructions.isEmpty() &&
			  fTriggerPacketInstructions.get(fTriggerPacketInstructions.size() - 1) == (instsCount + 1)) {
				fTriggerPacketInstructions.set(fTriggerPacketInstructions.size() - 1, instsCount);
		}
		return;
	}

	private void processISync(ISyncPacket packet, int instCount, List<Packet> pendingPackets) {
		pendingPackets.add(packet);
		if (firstISyncIndex == -1) {
			firstISyncIndex = instCount + 1;
		}
		// Only the first ISync after the first ASync counts.
		if ((firstASyncIndex != -1) && (firstISyncAfterASync == -1)) {
			firstISyncAfterASync = instCount + 1;
		}
	}

	private void processASync(ASyncPacket packet, int instCount,List<Packet> pendingPackets) {
		pendingPackets.add(packet);
		if (firstASyncIndex == -1) {
			firstASyncIndex = instCount + 1;
		}
	}

	/**
	 * Error packets before the first ISync that follows an ASync are dropped.
	 */
	private void processErrorParsingPacket(ErrorParsingPacket p, List<Packet> pendingPackets ) {
		if (firstISyncAfterASync != -1) {
			pendingPackets.add(p);
		}

	}

	/**
	 * Returns the new last index, e.g. instCount 4 and a header with 3 instructions give indices
	 * 5, 6 and 7, and 7 is returned.
	 */
	int processPHeaderPacket(PHeaderPacketWrapper header, int instCount, List<Packet> pendingBranchPackets, List<Packet> pendingPackets, List<InstructionLite> instList) {
		int i = instCount;
		// Branch packets belong to the instruction before this header, so they wait until at least
		// one instruction exists.
		if (!instList.isEmpty() && !pendingBranchPackets.isEmpty()) {
			Packet packets[] = pendingBranchPackets.toArray(new Packet[pendingBranchPackets.size()]);
			if ( fInstPacketInfos.containsKey(i)) {
				Packet[] temp = fInstPacketInfos.get(i).getPackets();
				Packet[] combined = new Packet[temp.length + pendingBranchPackets.size()];
				System.arraycopy(temp, 0, combined, 0, temp.length);
				System.arraycopy(packets, 0, combined, temp.length, packets.length);
				fInstPacketInfos.put(i, new InstructionPacketInfo(combined));
			} else {
				fInstPacketInfos.put(i,new InstructionPacketInfo(packets));
			}
			pendingBranchPackets.clear();
		}
		List<Instruction> list = header.getActualPacket().getInstructions();
		if ((list != null) && !list.isEmpty()) {
			for (Instruction inst : list) {
				InstructionLite instLite = new InstructionLite(inst.getPC(), inst.getAtom(), ++i);
				instList.add(instLite);
				fInstructionSet.add(Integer.valueOf(instLite.getPc())); // add to our
																// list
			}
		}
		
		// Other pending packets go to this header's first instruction. If the header has no
		// instructions, they stay pending.
		if (i > instCount) { // We had instruction
			if (!pendingPackets.isEmpty()) {
				fInstPacketInfos.put(instCount + 1, new InstructionPacketInfo(pendingPackets.toArray(new Packet[pendingPackets.size()])));
				pendingPackets.clear();
			}
		}
		return i;
	}

	/**
	 * The list holds at most one packet, because a newer branch packet replaces the older one. The
	 * second list is unused.
	 */
	private void processBranchPacket(BranchAddressPacket branchAddr, List<Packet> pendingBranchPackets,
			List<Packet> pendingPackets) {
		BranchAddressPacket foundPacket = null;
		for (Packet packet : pendingBranchPackets) { // replace last
			if (packet instanceof BranchAddressPacket) {
				foundPacket = (BranchAddressPacket) packet;
			}
		}
		if (foundPacket != null) {
			int end = pendingBranchPackets.indexOf(foundPacket);
			assert (end != -1) : "packet has to be in list";
			pendingBranchPackets.set(end, branchAddr);
		} else {
			pendingBranchPackets.add(branchAddr);
		}
	}

	protected void obtainAllInstructions() {
		// To get the instruction images loaded from target Generates requests
		// via the program image to get all instruction images

		assert(fInstructionSetOutstanding.isEmpty());
		// Filled before the requests, because ImmediateExecutor can run handleCompleted inline.
		// Adding afterwards would re-add answered PCs, and progress would never reach 100.
		fInstructionSetOutstanding.addAll(fInstructionSet);
		
		// The set holds each distinct PC once, so each is requested once.
		for (final Integer pc : fInstructionSet) {
			fCache.getInstructionRecord(pc, new DataRequestMonitor<InstructionRecord>(ImmediateExecutor.getInstance(),
					null) {

				@Override
				protected void handleCompleted() {
					super.handleCompleted();
					fInstructionSetOutstanding.remove(pc);
				}

				@Override
				public String toString() {
					StringBuilder sb = new StringBuilder("RM to ensure all required cached items get called ");
					sb.append(pc);
					return sb.toString();
				}

			});
		}
		this.cacheRequestState = CacheRequestState.REQUESTED_INSTRUCTIONS;
	}

	/**
	 * Example: 200 PCs with 50 outstanding gives 150 * 100 / 200 = 75. Values truncate, so 2 of 3
	 * gives 66. An empty set reaches 100 before the division.
	 */
	public int cacheProcessedAllInstructions() {
		// This function gives an indication of the progress of the instruction
		// fetching.
		// We report n% done but if we know we've made all the requests and all
		// have returned info then we make sure we say it's 100% done.
		if (this.cacheRequestState == CacheRequestState.COMPLETED) {
			return 100;
		}

		// Once reached, COMPLETED is kept and short-circuits every later call.
		if (this.cacheRequestState == CacheRequestState.REQUESTED_INSTRUCTIONS &&
				fInstructionSetOutstanding.isEmpty()) {
			this.cacheRequestState = CacheRequestState.COMPLETED;
			return 100;
		}
		
		int requested = fInstructionSet.size();
		int answered = requested - fInstructionSetOutstanding.size();
		// Compute the percentage complete
		double dAnswered = answered;
		double dRequested = requested;
		double percent = ((dAnswered * 100) / dRequested);

		return (int) percent;
	}

	/**
	 * @return Returns the firstISyncIndex.
	 */
	public int getFirstISync() {
		return firstISyncIndex;
	}

	public int getFirstASync() {
		return firstASyncIndex;
	}

	/**
	 * @return the firstISyncAfterASync
	 */
	public int getFirstISyncAfterASync() {
		return firstISyncAfterASync;
	}

	public DisInstructionCache getCache() {
		return fCache;
	}

	/**
	 * @return the triggerInstructions
	 */
	public List<Integer> getTriggerIndices() {
		// Returns the live list, so changes by callers affect this object.
		return fTriggerPacketInstructions;
	}

	/**
	 * @return Returns the fInstructions.
	 */
	public InstructionLite[] getInstructions() {
		// Returns the internal array itself, not a copy.
		return fInstructions;
	}

	public String getPackInfoString( int i) {
		String string = "";
		if ( fInstPacketInfos.containsKey(i)) {
			InstructionPacketInfo pi = fInstPacketInfos.get(i);
			string = pi.toString();
		}
		
		return string;
	}

	/**
	 * Returns null when the instruction has no packets. getPackInfoString gives "" instead.
	 */
	public Packet[] getPackInfo(int i) {
		if (fInstPacketInfos.containsKey(Integer.valueOf(i))) {
			return fInstPacketInfos.get(Integer.valueOf(i)).getPackets();
		} else {
			return null;
		}
	}

	public TimeStampPacket getTimeStamp(int i) {
		return fTimeStampPackets.get(i);
	}
	
	public TimeStampPacket getFirstTimeStamp( ){
		return firstTimeStamp;
	}
}

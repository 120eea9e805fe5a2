package com.fenvavio.etmetb.decompress;

import com.fenvavio.etmetb.constants.ISyncReason;
import com.fenvavio.etmetb.constants.InstructionSet;

/**
 * Layout: a header (0x08, or 0x70 with a cycle count), then context ID bytes, an information byte
 * and four address bytes, with the low byte first. A branch-address packet follows when LSiP is
 * set.
 */
public class ISyncPacket extends Packet
{

	private boolean hasCycleCount; // if different format
	private long cycleCount;
	private ISyncReason reason;
	private int contextID;
	private boolean LSiP;
	private int instructionAddress;
	private int dataInstructionAddress; // for LSiP packet

	/**
	 * Set up the initial data for the start address and reason for start
	 *
	 * @param data
	 *            the array of bytes which include the packet
	 * @param offset
	 *            position of the packet header in the array
	 * @param state
	 *            current state of the system
	 * @throws IllegalArgumentException
	 *             if the packet header was not recognised
	 */
	public ISyncPacket(byte[] data, int offset, State state)
	{
		// Only the two Header values are accepted; any other header byte throws before anything is
		// read.
		super(data, offset, state);
		Header header = Header.matchingFormat(data[offset]);
		if (header == null)
			throw new IllegalArgumentException("Unrecognised i sync header: " + data[offset]);
		switch (header)
		{
			case I_SYNC:
				hasCycleCount = false;
				break;
			case I_SYNC_CYCLE_COUNT:
				hasCycleCount = true;
				break;
			default:
				throw new IllegalStateException("Unhandled i sync header: " + header.toString());
		}
		// Skip the header so the fields below read from the first payload byte.
		this.offset++;
		if (hasCycleCount)
		{
			parseCycleCount();
		}
		// variable length context id info.
		parseContextID(state.getContextIDsize());
		parseInformation();
	}
	private void parseCycleCount()
	{
		CycleCountPacket cycleCountPacket = new CycleCountPacket(data, offset, state, false);
		cycleCount = cycleCountPacket.getCycleCount();
		offset = cycleCountPacket.getOffset();
	}
	private void parseInformation()
	{
		// Bit 0 must be 1, bit 1 is hypervisor mode, bits 2 and 4 are processor state, bit 3 is
		// non-secure, bits 5-6 are the reason and bit 7 is LSiP.
		byte infoByte = data[offset++];
		if ((infoByte & 0x1) == 0)
			throw new IllegalStateException("Information byte in I Sync header is not b1 in bit 0");
		state.setHypervisorMode(((infoByte >>> 1) & 0x1) != 0);
		boolean processorState2 = (((infoByte >>> 2) & 0x1) != 0);
		state.setInNonSecureState(((infoByte >>> 3) & 0x1) != 0);
		boolean processorState1 = ((infoByte >>> 4) & 0x1) != 0;
		// Bits 5-6 index ISyncReason by declaration order, and generateInformationByte writes
		// reason.ordinal(), so the constants must stay in encoding order.
		reason = ISyncReason.values()[(infoByte >>> 5) & 0x3];
		LSiP = ((infoByte >>> 7) & 0x1) != 0;
		instructionAddress = data[offset++];
		boolean lowByte0 = (instructionAddress & 0x1) == 1;
		// bit 0 of the first address byte is only part of the address in Jazelle state
		state.setInstructionSet(calculateInstructionSet(processorState1, lowByte0, processorState2));
		// Outside Jazelle, bit 0 carries the Thumb/ThumbEE flag rather than an address bit, so it
		// is cleared.
		if (state.getInstructionSet() != InstructionSet.JAZELLE)
			instructionAddress &= 0xfffffffe;
		int address = data[offset++];
		address = copyBits(address, 0, 7, instructionAddress, 8, 15);
		instructionAddress = address;
		address = data[offset++];
		address = copyBits(address, 0, 7, instructionAddress, 16, 23);
		instructionAddress = address;
		address = data[offset++];
		address = copyBits(address, 0, 7, instructionAddress, 24, 31);
		// update current address
		state.setLastAddress(address);
		instructionAddress = address;
		// With LSiP the four address bytes give the load/store instruction's address, and the
		// instruction address comes from the branch-address packet after them.
		if(LSiP)
		{
			dataInstructionAddress = instructionAddress;
			instructionAddress = getAddressFromBranchPacket();
		}
		state.setPc(instructionAddress);
	}
	private int getAddressFromBranchPacket()
	{
    	BranchAddressPacket secondBranch = new BranchAddressPacket(data, offset, state);
		offset = secondBranch.getOffset();
		return secondBranch.getAddress();
	}

	public int getDataInstructionAddress()
	{
		return dataInstructionAddress;
	}
	private InstructionSet calculateInstructionSet(boolean processorState1, boolean instructionAddress0,
			boolean processorState2)
	{
		if (!processorState1 & !instructionAddress0 & !processorState2)
			return InstructionSet.ARM;
		if (!processorState1 & !instructionAddress0 & processorState2)
			throw new IllegalStateException("Reserved combination detected when "
					+ "calculating processor state");
		if (!processorState1 & instructionAddress0 & !processorState2)
			return InstructionSet.THUMB;
		if (!processorState1 & instructionAddress0 & processorState2)
			return InstructionSet.THUMBEE;
		if (processorState1 & !processorState2)
			return InstructionSet.JAZELLE;
		if (processorState1 & processorState2)
			throw new IllegalStateException("Reserved combination detected when "
					+ "calculating processor state");
		return null;
	}
	/**
	 * Sizes 1, 2 and 3 read 1, 2 and 4 bytes, with the lowest byte first.
	 */
	private void parseContextID(int size)
	{
		int id;
		id = 0;
		if (size == 0)
			return;

		if (size >= 1)
		{
			id = copyBits(data[offset++], 0, 7, id, 0, 7);
		}
		if (size >= 2)
		{
			id = copyBits(data[offset++], 0, 7, id, 8, 15);
		}
		if (size == 3)
		{
			id = copyBits(data[offset++], 0, 7, id, 16, 23);
			id = copyBits(data[offset++], 0, 7, id, 24, 31);
		}
		contextID = id;
	}
    /**
     * @return the context ID number from this packet
     */
	public int getContextID()
	{
		return contextID;
	}
	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer(super.toString());
		if (hasCycleCount)
		{
			buffer.append(" CycleCount: ");
			buffer.append(cycleCount);
		}
		buffer.append(", reason: ");
		buffer.append(reason.getDesc());
		if (LSiP)
		{
			buffer.append(" data instruction address: ");
			// Masking with 0xffffffffL prints the address as eight unsigned hex digits even when
			// bit 31 is set.
			buffer.append(String.format("%08x", dataInstructionAddress & 0xffffffffL));
		}
		buffer.append(" address: ");
		buffer.append(String.format("%08x", instructionAddress & 0xffffffffL));
		// The context ID is printed only when the state is configured to carry one.
		if (state.getContextIDsize() > 0)
		{
			buffer.append(" contextID: ");
			buffer.append(String.format("%08x", contextID & 0xffffffffL));
		}
		return buffer.toString();
	}
    /**
     * If LSiP = 1 this is the instruction fetch address instead of the data address
     *
     * @return the instruction address in this packet
     */
	public int getInstructionAddress()
	{
		return instructionAddress;
	}
	public ISyncReason getReason()
	{
		return reason;
	}

	/**
	 * Exact byte matches. These are the same formats SupportedPackets maps to this class, and 0x70
	 * is the variant with a cycle count.
	 */
	public enum Header
	{
	    I_SYNC				(0x08, 0xFF),
	    I_SYNC_CYCLE_COUNT	(0x70, 0xFF),
	    ;
	    private int format;
	    private int mask;
	    Header(int format, int mask)
	    {
	        this.format = format;
	        this.mask = mask;
	    }

	    public boolean matches(byte value)
	    {
	        if ((value & mask) == (format & mask))
	            return true;
	        return false;
	    }

	    private static final Header[] valuesCaches = values();
		public static final Header[] cachedValues() {
	    	return valuesCaches;
	    }

	    public static Header matchingFormat(byte value)
	    {
	        for (Header supported : cachedValues())
	        {
	            if (supported.matches(value))
	                return supported;
	        }
	        return null;
	    }
	}

	/**
	 * Generate and return a packet with the data in the parameters
	 *
	 * @param state the ETM state
	 * @param cycleCount the cycle count, used only when the state is cycle accurate
	 * @param reason the reason for the i sync packet
	 * @param LSiP if the packet carries a Load Store instruction address as well as the instruction address
	 * @param instructionAddress the instruction address
	 * @param dataInstructionAddress the data instruction address, used when LSiP is set
	 * @return the byte array representing this packet.
	 */
	public static byte[] generate(State state, long cycleCount, ISyncReason reason, boolean LSiP, int instructionAddress,
			int dataInstructionAddress)
	{
		// Cycle-accurate states get the 0x70 form with a cycle count; otherwise the 0x08 form.
		if (state.isCycleAccurate())
			return generateCycleAccurate(state, cycleCount, reason, instructionAddress, LSiP, dataInstructionAddress);
		else
			return generateNormal(state, reason, instructionAddress, LSiP, dataInstructionAddress);
	}
	private static byte[] generateCycleAccurate(
			State state,
			long cycleCount,
			ISyncReason reason,
			int instructionAddress,
			boolean LSiP,
			int dataInstructionAddress)
	{
		int header = 0x70;
		byte[] cycles = CycleCountPacket.generate(cycleCount);
		byte[] packet = generateNormal(state, reason, instructionAddress, LSiP, dataInstructionAddress);
		// content of cycle accurate packet is same as non cycle count packet, without header
		int length = 1 + (cycles.length - 1) + (packet.length - 1);
		byte[] data = new byte[length];
		int offset = 0;
		data[offset++] = (byte) header;
		System.arraycopy(cycles, 1, data, offset, cycles.length - 1);
		offset += (cycles.length - 1);
		System.arraycopy(packet, 1, data, offset, packet.length - 1);
		offset += (packet.length - 1);
		if (length != offset)
			throw new IllegalStateException(
					new StringBuilder("Problem generating I Sync packet - length (")
					.append(length).append(") should equal offset (")
					.append(offset).append(')').toString());
		return data;

	}
	/**
	 * When LSiP is set this changes the state's last address.
	 */
	private static byte[] generateNormal(State state, ISyncReason reason, int instructionAddress, boolean LSiP,
			int dataInstructionAddress)
	{
		int header = 0x08;
		byte[] context = new byte[0];
		if (state.getContextIDsize() > 0)
			context = ContextIDPacket.generatePacket(state.getCurrentContextID(), state.getContextIDsize());
		byte informationByte = generateInformationByte(state, reason, LSiP);
		// With LSiP, the four plain address bytes hold dataInstructionAddress and instructionAddress follows
		// in compressed form.
		byte[] address = addressAfterInformation(state, LSiP ? dataInstructionAddress : instructionAddress);
		byte[] addressB = new byte[0];
		if (LSiP)
		{
			state.setLastAddress(dataInstructionAddress);
			addressB = BranchAddressPacket.compressAddress(instructionAddress, state);
		}
		// Without a context ID or LSiP the packet is 1 + 1 + 4 = 6 bytes.
		int length = 1;
		if (context.length > 1)
		{
			length += context.length - 1;
		}
		length += 1;
		length += address.length;
		length += addressB.length;
		byte[] data = new byte[length];
		int offset = 0;
		data[offset++] = (byte) header;
		if (context.length > 1)
		{
			// Index 0 of the context ID packet is its own header, which is skipped.
			System.arraycopy(context, 1, data, offset, context.length - 1);
			offset += (context.length - 1);
		}
		data[offset++] = informationByte;
		System.arraycopy(address, 0, data, offset, address.length);
		offset += address.length;
		System.arraycopy(addressB, 0, data, offset, addressB.length);
		offset += addressB.length;
		if (length != offset)
			throw new IllegalStateException(
					new StringBuilder("Problem generating I Sync packet - length (")
					.append(length).append(") should equal offset (")
					.append(offset).append(')').toString());
		return data;
	}
	/**
	 * Writes the same bit layout parseInformation reads. JAZELLE in non-secure state with reason
	 * ordinal 0 and no LSiP gives 0x01 | 0x08 | 0x10 = 0x19.
	 */
	private static byte generateInformationByte(State state, ISyncReason reason, boolean LSiP)
	{
		// parseInformation rejects an information byte whose bit 0 is 0.
		byte reservedBit = 0x1;
		int answer = reservedBit;
		if (state.inHypervisorMode)
			answer |= (0x1 << 1);
		boolean lowByteBoolean, processorState1Bool, processorState2Bool;
		switch (state.getInstructionSet())
		{
		case ARM:
			lowByteBoolean = false;
			processorState1Bool = false;
			processorState2Bool = false;
			break;
		case JAZELLE:
			lowByteBoolean = false;
			processorState1Bool = true;
			processorState2Bool = false;
			break;
		case THUMB:
			lowByteBoolean = true;
			processorState1Bool = false;
			processorState2Bool = false;
			break;
		case THUMBEE:
			lowByteBoolean = true;
			processorState1Bool = false;
			processorState2Bool = true;
			break;
		default:
			throw new IllegalStateException("Unhandled instruction set "
					+ state.getInstructionSet().toString());
		}
		if (processorState2Bool)
			answer |= (0x1 << 2);
		if (state.inNonSecureState)
			answer |= (0x1 << 3);
		if (processorState1Bool)
			answer |= (0x1 << 4);
		if (LSiP)
			answer |= (0x1 << 7);

		answer = copyBits(reason.ordinal(), 0, 1, answer, 5, 6);
		return (byte) answer;
	}

	/**
	 * Low byte first. Bit 0 is set for THUMB and THUMBEE and cleared for ARM, so 0x08002000 in THUMB
	 * becomes 01 20 00 08. In JAZELLE it is an address bit and is kept.
	 */
	private static byte[] addressAfterInformation(State state, int address)
	{
		byte[] addressBytes = new byte[4];
		addressBytes[0] = (byte) (address & 0xFF);
		addressBytes[1] = (byte) ((address >>> 8) & 0xFF);
		addressBytes[2] = (byte) ((address >>> 16) & 0xFF);
		addressBytes[3] = (byte) ((address >>> 24) & 0xFF);
		if (state.getInstructionSet() == InstructionSet.THUMB
				|| state.getInstructionSet() == InstructionSet.THUMBEE)
		{
			addressBytes[0] = (byte) (addressBytes[0] | (0x1));
		}
		else if (state.getInstructionSet() == InstructionSet.ARM)
		{
			addressBytes[0] = (byte) (addressBytes[0] & 0xFE);
		}
		return addressBytes;
	}

	public long getCycleCount()
	{
		return cycleCount;
	}

	public boolean getLSiP()
	{
		return LSiP;
	}

}

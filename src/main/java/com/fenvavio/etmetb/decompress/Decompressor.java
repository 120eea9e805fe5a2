package com.fenvavio.etmetb.decompress;

import com.fenvavio.etmetb.disassembler.Instruction;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/** 
 * Abstract class to represent a decompressor for the source data stream
 */
public abstract class Decompressor {

	/** the packet data to be decompressed. */
	protected byte[] data;
	
	/** the list of packets extracted. */
	protected List<Packet> packets;
	
	/** the list of instructions decompressed. */
	protected List<Instruction> instructions;

	/** 
	 * Set the data for processing.
	 * @param data
	 */
	public void setData(byte[] data) {
		this.data = data;
	}
	
	/** 
	 * Decompress the packets in the input data to the output list.
	 */
	public void decompress(byte[] data, IProgressMonitor mon) {
		// The base version only rejects null and does not fill packets or instructions.
		if (data == null) {
			throw new NullPointerException("data was null");
		}
	}
	
	/** 
	 * @return the decompressed packets.
	 */
	public List<Packet> getPackets() {
		// Returns the field itself, so callers share the same list.
		return packets;
	}
	
	/** 
	 * @return the decompressed instructions
	 */
	public List<Instruction> getInstructions() {
		return instructions;
	}
}

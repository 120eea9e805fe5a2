package com.fenvavio.etmetb.decompress;

public class VMIDpacket extends Packet {
	public static final byte headerID = (byte)60;
	public static final byte headerMask = (byte)0xff;
	
	/**
	 * Virtual Machine ID
	 */
	private int vmid;
	
	/**
	 * VMID packet constructor
	 * @param data
	 * @param offset
	 * @param state
	 */
	VMIDpacket(byte[] data, int offset, State state){
		super(data, offset, state);
		parse();
	}

	private void parse(){
		if(data[offset++] != headerID)
			throw new IllegalArgumentException("Packet header does not match the a WMID Packet Header");
		
		vmid = data[offset++] & 0xFF;
	}
	
	public int getVMID() {
		return vmid;
	}
	
	/**
	 * generate a VMIDpacket byte string
	 * @param vmid
	 * @return appropriate byte string according to this vmid number
	 */
	public static byte[] generate(int vmid) {
		// Only the low 8 bits are kept, so 300 is written as 44.
		return new byte[] { headerID, (byte)(vmid & 0xFF) };
	}
	
}

package com.fenvavio.etmetb.decompress;

/** 
 * Represents a context ID packet to be extracted from the ETM trace stream.
 */
public class ContextIDPacket extends Packet {

	/** Context ID header. */
	private static final byte header = 0b01101110;
	
	/** expected size of the context ID. */
	int contextIDsize;
	
	/** value of the context ID. */
	int contextID;
	
	/** 
	 * Create the Context ID packet.
	 * 
	 * @param data
	 * @param offset offset into the data array (updated to after the packet)
	 * @param state
	 */
	ContextIDPacket(byte[] data, int offset, State state) {
		super(data, offset, state);
		
		// Must be set before parse, which uses it to choose the byte count.
		contextIDsize = state.getContextIDsize();
		parse();
	}

	/** 
	 * parse the Context ID information.
	 */
	protected void parse() {
		if (data[offset++] != header) {
			throw new IllegalArgumentException("Header does not match the ContextID header.");
		}
		
		contextID = 0;
		int sz = 8;
		int numBytes = getNumberOfBytes(contextIDsize);
		
		for (int i = 0; i < numBytes; i++) {
			// Bytes are least significant first: 0x34 then 0x12 gives 0x1234.
			contextID = copyBits(data[offset++], 0, sz-1, contextID, (i*sz), (i*sz)+sz-1);
		}
	}

	/** 
	 * Get the context ID.
	 * 
	 * @return context ID
	 */
	public int getContextID() {
		return contextID;
	}
	
	/** 
	 * Get the number of bytes needed for the supplied size
	 * 
	 * @param sz
	 * @return
	 */
	public static int getNumberOfBytes(int sz) {
		int numBytes;
		switch (sz) {
		// sz is a two-bit size code, and 0b11 means four bytes, not three.
		case 0b00:
			throw new IllegalStateException("Should never be able to generate a ContextID packet if context ID length is b00");
		case 0b01:
			numBytes = 1;
			break;
		case 0b10:
			numBytes = 2;
			break;
		case 0b11:
			numBytes = 4;
			break;
		default:
			throw new IllegalArgumentException("Invalid context ID length: " + sz + ". Must be b01, b10 or b11 ( 1,2 or 3).");
		}
		return numBytes;
	}
	
	/** 
	 * Generate a context ID packet.
	 * 
	 * @param contextId
	 * @param sz
	 * @return packet data
	 */
	public static byte[] generatePacket(int contextId, int sz) {
		int numBytes = getNumberOfBytes(sz);
		
		byte[] packet = new byte[numBytes+1];
		
		packet[0] = header;
		
		// Copy in the context Id with LSB first.
		
		long contextIdb = contextId;
		
		// Bytes above numBytes are dropped: 0x12345678 with sz 0b01 gives the single byte 0x78.
		for (int i = 0; i < numBytes; i++) {
			packet[i+1] = (byte) (contextIdb & 0xFF);
			contextIdb = contextIdb >> 8;
		}
		
		return packet;
	}

}

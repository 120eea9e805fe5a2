package com.fenvavio.etmetb.decompress;

/**
 * This is the same as a atom packet but with one extra bit to identify it as out of order or a placeholder.
 * 
 * The tag is held in bits 2-3 of the header and bit A in bit 5.
 *
 */
public class OutOfOrderPlaceholderPacket extends Packet {	
	
	protected enum Header {
		/**
		 * The 0xdf mask ignores bit 5 (bit A), so each constant matches with A set or clear. Tag
		 * 00 has no constant, so that header gives null and the constructor throws.
		 */
		OutOfOrderPlaceHolder_T01(0x54,0xdf),
		OutOfOrderPlaceHolder_T10(0x58,0xdf),
		OutOfOrderPlaceHolder_T11(0x5c,0xdf);
		private static final Header[] cachedValues = Header.values();
		private int format;
		private int mask;
		private Header(int format, int mask ) {
			this.format = format;
			this.mask = mask;
		}
		public static Header matchingFormat(byte b) {
			
			for (Header m : cachedValues) {
				if (m.matches(b)) {
					return m;
				}
			}
			return null;
		}
      
        public boolean matches(byte b)
        {
            return ((b & mask) == (format & mask));
        }
	}
	
	private int tag;
	private boolean bitA;
	private Header header;
	private boolean hasDataAddress = false;
	private int dataAddress;
	private boolean bitBE;
	
	public OutOfOrderPlaceholderPacket(byte[] data, int offset, State state) {
		super(data, offset, state);
		header = Header.matchingFormat(data[this.offset]);
		
		if (header == null) {
			throw new IllegalStateException("Unrecognised header for out of order placeholder packet: " + data[this.offset]);
		}
		
		parse();
		
	}
	
	private void parse() {
		byte h = data[this.offset];
		// Tag is bits 2-3 of the header; for example, 0x58 gives 2.
		tag = ((h >>> 2) & 0x03);
		bitA = ((h & 0x20) !=0);
		this.offset++;
		
		// An address follows only when data tracing is on and A is set. Otherwise only the header
		// byte is consumed.
		if (state.isDataTracing() && bitA) {
			hasDataAddress = true;
			
			int initial = this.offset;
			dataAddress = getAddress_1_continuation_7_data();
			// In a five-byte address the last byte adds only bits 0-3, which leaves its bit 4 free
			// to carry BE.
			if ((this.offset - initial) == 5) {
				this.bitBE = (data[this.offset-1] & 0x10) != 0;
			}
			
		}
		
	}
	
	public boolean hasDataAddress() {
		return hasDataAddress;
	}
	
	public int getDataAddress() {
		return dataAddress;
	}

	public boolean getBE() {
		return bitBE; 
	}

}

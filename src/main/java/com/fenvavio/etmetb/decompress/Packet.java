package com.fenvavio.etmetb.decompress;

import com.fenvavio.etmetb.disassembler.Instruction;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the super class for all Packets.
 * 
 * It contains routines for copying arrays of bits which are very useful when working with 
 * the ETM packets.
 * 
 */
public class Packet {
	protected byte[] data;
	protected int offset;
	protected int initialOffset;
	protected State state;
	protected List<Instruction> instructions;

	/**
	 * Create the object and set the instance values
	 *  
	 * @param data - The data containing the packet
	 * @param offset - Point to the packet start within the data
	 * @param state - The current state for this stream
	 */
	protected Packet(byte[] data, int offset, State state) {
		this.offset = offset;
		this.data = data;
		this.state = state;
		initialOffset = offset;
		// The list starts empty rather than null.
		instructions = new ArrayList<Instruction>();
	}

	/**
	 * Return the current offset pointer pointing to the next packet to parse. You probably won't want to use this.
	 * 
	 * @return the current offset pointer pointing to the next packet to parse
	 */
	public int getOffset() {
		return offset;
	}
	
	/**
	 * TODO: Make a target type so this cannot be used on ints.
	 * 
	 * Copy a number of bits from a source integer to a destination integer. 
	 * It doesnt care the number of bits as long as they are the same for source and destination.
	 * 
	 * Non modifed bits in the destination are returned unchanged.
	 * 
	 * @param source - the source integer containing the data to copy.
	 * @param start - Start position in the source to begin copying
	 * @param end - End position in the source for end of copy
	 * @param destination - Destination integer  
	 * @param destinationStart - Position in destination to paste at
	 * @param destinationEnd - End position in destination to paste at
	 * @return modified destination as an integer (i.e. the pasted copy of source)
	 */
	public static int copyBits(int source, int start,int end, int destination, int destinationStart, int destinationEnd ) {
		// Bit ranges are inclusive and must lie within 0-31.
		if (end < start ) {
			throw new IllegalArgumentException("Source end before source start: s=" + start + " e=" + end);
		}
		if (destinationEnd < destinationStart ) {
			throw new IllegalArgumentException("Destination end before destination start: s=" + destinationStart + " e=" + destinationEnd);
		}
		if ( (end-start) != (destinationEnd - destinationStart) ) {
			throw new IllegalArgumentException("Different number of bits in source range and destination range: source  " + ((end-start)+1) + " destination range =" + ((destinationEnd - destinationStart) +1));
		}
		int s;
		if (destinationStart > start) {
			// Subtraction binds tighter than the shift. For copyBits(0x8c,2,4,0,0,2), s = 0x23,
			// mask = 7, result 3.
			s = source << destinationStart-start;
			
		} else {
			s = source >>> start-destinationStart;
		}
		// For a width of 32 the shift is 0, so the mask keeps every bit. A sign-extended byte
		// source is harmless because only masked bits are kept.
		int mask = (0xffffffff >>> (32- (destinationEnd-destinationStart+1))) << destinationStart;
		destination = (destination & ~mask ) | (s & mask); 

		return destination;
	}
	
	/**
	 * Straight copy from other routine but using long values. 
	 */
	
	public static long copyBits64(long source, int start,int end, long destination, int destinationStart, int destinationEnd ) {
		if (end < start ) {
			throw new IllegalArgumentException("Source end before source start: s=" + start + " e=" + end);
		}
		if (destinationEnd < destinationStart ) {
			throw new IllegalArgumentException("Destination end before destination start: s=" + destinationStart + " e=" + destinationEnd);
		}
		if ( (end-start) != (destinationEnd - destinationStart) ) {
			throw new IllegalArgumentException("Different number of bits in source range and destination range: source  " + ((end-start)+1) + " destination range =" + ((destinationEnd - destinationStart) +1));
		}
		long s;
		if (destinationStart > start) {
			s = source << destinationStart-start;
			
		} else {
			s = source >>> start-destinationStart;
		}
		// Same as copyBits, with positions 0-63.
		long mask = (0xffffffffffffffffL >>> (64- (destinationEnd-destinationStart+1))) << destinationStart;
		destination = (destination & ~mask ) | (s & mask); 

		return destination;
	}
	

	
	/**
	 * If the data is masked by the mask and then matches the format then return true otherwise false
	 * 
	 * @param data - the source data
	 * @param mask - This will be the mask
	 * @param format - This is the format to compare the result to after masking with the mask
	 * @return true if matches, false if not
	 */
	protected boolean formatMatch(int data, int mask,int format ) {
		if ( (data & mask) == (format & mask)) {
			return true;
		}
		return false;
	}
	
	/**
	 * If the data is masked by the mask and then matches the format then return true otherwise false
	 * 
	 * @param mask - This will be the mask
	 * @param format - This is the format to compare the result to after masking with the mask
	 * @return true if match, false if not
	 */
	protected boolean formatMatch(int mask,int format ) {
		// The byte is sign-extended, so masks must stay within the low 8 bits.
		return formatMatch(data[offset],mask,format);
	}
	
	
	/**
	 * Returns the next 32 bit address pointed at by the offset in the byte array.
	 * Updates the offset pointer to point to a place just after the address.
	 * 
	 * If you want to use this in sync packets then you need to make sure you set the top bit to zero before using this as that is the one that says if you have more data.
	 * 
	 * @return a 32 bit address 
	 */
	protected int getAddress_1_continuation_7_data() {
		boolean more;
		// Get the first seven bits. 
		int address =  copyBits(data[offset],0,6,0,0,6);
		// Bit 7 of each byte is the continuation flag.
		more = !(data[offset] >= 0);
		int i = 0;
		while (more && (i < 3)) {
			i++;
			offset++;
			address =  copyBits(data[offset],0,6,address,(7*i),(7*i)+7-1);
			more = data[offset] < 0;

		}
		// The first four bytes supply bits 0-27. A fifth byte adds only its low four bits as bits
		// 28-31. For example, 0x85 0x01 gives 0x85 and advances offset by 2.
		if (i==3 && more) {
			// If i ==3 and the top bit is set then the next four bits are allowed.
			// Their position is from bit 31to28 and they are the top four bits of the address.
			offset++;
			i++;
			address=copyBits(data[offset],0,3,address,28,31);
		}
		offset++;
		return address;
	}
	
	protected long getAddress_64bit_1_continuation_7_data(long currentAddress) {
		boolean more;
		long address = 0;
		
		int i = 0;
		more = true;
		int end = 0;
		while (more && (i < 8) ) {
			end=7*i + (7) -1;
			int d = 7*i;
			address = copyBits64(data[offset], 0, 6, address, d, end);
			more = data[offset]< 0;
			i++;
			offset++;
		}
		// Eight bytes supply bits 0-55, and a ninth supplies all 8 of its bits as bits 56-63.
		if (i==8 && more) {
			// 64 bit mode has 8 continuation bytes + one more 8 bit byte so that is 64bits
			end = 7*i + (8) -1;
			int d = 7*i;
			address = copyBits64(data[offset++], 0, 7, address, d, end);
		}
		// Bits above end keep their value from currentAddress. For example, byte 0x05 with
		// currentAddress 0x1000 gives 0x1005.
		if (end < 63) {
			// Copy over the non-pushed bits from the existing address.
			address = copyBits64(address,0,end,currentAddress,0,end);
		}
		
		return address;
	}
	
	/**
	 * This generates data packets that can be serialised as per the first stage of the data packet
	 * The information is written least significant first.
	 */
	
	public static byte[] generate_64bit_CDDDDDDD(long original, long value) {
		
		int [] shifts = new int[9];
		// Shift for each 7 bit group
		shifts[1] = 7; 
		shifts[2] = 7*2;
		shifts[3] = 7*3;
		shifts[4] = 7*4;
		shifts[5] = 7*5;
		shifts[6] = 7*6;
		shifts[7] = 7*7;
		shifts[8] = 7*8;

		
		// Only groups up to the highest changed bit are emitted. If nothing changed, one byte is
		// still produced.
		long changed = original ^ value;
		
		// Work out how many bytes are needed for the changed bits
		int i = 9;
		while (i > 0) {
			i--;
			if ( (changed >>> shifts[i]) != 0) {
				break;
			}
		}
		byte [] ret = new byte[ i + 1 ];

		for (int j=0;j <= i;j++) {
			// Store the data
			ret[j] =(byte) ((value >>> shifts[j]) & 0xff);
			// CONT bit which is top bit in byte
			if (j < (i)) {
				// Every byte but the last carries the continuation bit. The last byte clears it
				// unless it is the ninth, which holds eight data bits. For example, original 0 and
				// value 0x85 give 0x85 0x01.
				ret[j] = (byte) (ret[j] | 0x80);
			} else {
				if (j != 8) {
					ret[j] = (byte) (ret[j] & 0x7f);
				} 
			}
		}
		return ret;
	}
	
	/**
	 * Simple packet is one without any body data
	 * 
	 * @param packet - should match this
	 * @param message - Message to output if not
	 */
	protected void simplePacket(int packet, String message) {
		byte p = data[offset++];
		// p is sign-extended, so header values above 0x7f must be passed sign-extended, such as
		// (byte)0x80. The offset advances even when the check fails.
		if (p != packet) {
			throw new IllegalStateException(String.format("Unrecognisted header passed to %s - should be 0x%x but got 0x%x ", message,packet,data[offset-1] ));
		}
		return;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.getClass().getSimpleName());
		sb.append(" Bytes: ");
		// Prints only the bytes this packet consumed.
		for (int i = initialOffset; i<offset;i++) {
			sb.append(String.format("%02x",data[i]));
		}
		return sb.toString();
	}

	public State getState() {
		return state;
	}
	
	public List<Instruction> getInstructions() {
		return instructions;
	}

}

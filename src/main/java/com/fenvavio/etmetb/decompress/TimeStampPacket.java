package com.fenvavio.etmetb.decompress;

import com.fenvavio.etmetb.constants.etm.ETM_FEATURES;
import com.fenvavio.etmetb.util.GrayEncoding;

/**
 * Time Stamp Packet
 * <p></p>
 * <strong>TODO: is the r bit still needed?</strong>
 */
public class TimeStampPacket extends Packet
{
	/** Generic value defined for this packet to identify the packet type with*/
	public static final int headerFormat = 0x42;
	/**
	 * The mask clears bit 2, so both 0x42 and 0x46 match. Bit 2 is the R bit.
	 */
	public static final int headerMask = 0xfb;

	/** The decompressed timestamp */
	private long timeStamp;
	/** Set if the frequency changed for this packet, only reported for ETMv3? */
	protected boolean rBit;

	/**
	 * Parse a time stamp packet from the buffer
	 * @param data The trace buffer
	 * @param offset Offset of the packet header in the buffer
	 * @param state The current decompressor state
	 */
	TimeStampPacket(byte[] data, int offset, State state){
		super(data, offset, state);
		parse();
	}

	private void parse(){
		if(!formatMatch(data[offset], headerMask, headerFormat))
			throw new IllegalArgumentException("Unexpected packet header for time stamp: header recieved =  " + data[offset]);
		
		//Store the R bit, only report to user is asked
		this.rBit = ((data[offset] >>> 2) & 1) == 1;
		
		offset++;
		// The stored last timestamp is natural. It is gray-encoded here because the packet bytes
		// update the value in the encoding it was sent in.
		long last = state.getLastTimeStamp();
		long encoded;
		
		//Firstly grey encode last, to give us a new user visible time stamp
		if(!state.getFeatures().etmSupports(ETM_FEATURES.TIMESTAMP_NATUAL_ENCODING))
			encoded = GrayEncoding.grayEncode(last);
		else
			encoded = last;
		
		/** EncodedDecodedValue == true, keep last value gray encoded */
		long user = getAddress_64bit_1_continuation_7_data(encoded);
		
		//Update based on user indicated time stamp buffer width.
		//Has to happen to gray timestamp
		if(!state.getFeatures().etmSupports(ETM_FEATURES.TIMESTAMP_64_BIT))
			user &= 0x0000FFFFFFFFFFFFL; //mask off any results from larger packets, will always be smaller from probem
		
		// The result is turned back into natural form before storing, so the next packet starts
		// from this timestamp.
		if(!state.getFeatures().etmSupports(ETM_FEATURES.TIMESTAMP_NATUAL_ENCODING))
			this.setTimestamp(GrayEncoding.grayDecode(user));
		else
			this.setTimestamp(user); //Already in normal encoding
		
		//XXX something is not right here, the top 4 bits seem to keep coming through
		//XXX maybe the data lines are not encoded?

		//Store last
		state.setLastTimeStamp(getTimestamp());
	}

	/**
	 * Generate the bytes to setup a time stamp in a packet buffer, the caller needs to increemnt the number
	 * @param state State required here to get the buffer size
	 * @param newTimeStamp New timestamp value as a 64 bit long
	 * @param rBit The value of the R clock change bit
	 * @return The bytes to put into the buffer
	 */
	public static byte[] generate(State state, long newTimeStamp, boolean rBit)
	{
		// Bit 2 of the header carries the R bit, giving 0x42 or 0x46.
		byte header = (byte)headerFormat;
		if(rBit)
			header |= 0x04;
		
		/** EncodedDecodedValue == true, keep last value gray encoded */
		long last = state.getLastTimeStamp();
		
		//Without 64 bit time stamps, only the low 48 bits are kept
		if(!state.getFeatures().etmSupports(ETM_FEATURES.TIMESTAMP_64_BIT)){
			// Both values are cut to 48 bits before encoding. For example, 0x0001000000000005
			// becomes 0x5.
			last &= 0x0000FFFFFFFFFFFFL; //mask off any bits larger than the buffer
			newTimeStamp &= 0x0000FFFFFFFFFFFFL;
		}
		
		//Now create gray encoded if required
		if(!state.getFeatures().etmSupports(ETM_FEATURES.TIMESTAMP_NATUAL_ENCODING)){
			last = GrayEncoding.grayEncode(last);
			newTimeStamp = GrayEncoding.grayEncode(newTimeStamp);
		}
		
		//Create the address portion and fill in the header and return
		byte[] addr = generate_64bit_CDDDDDDD(last, newTimeStamp);
		// The header byte comes first, followed by the timestamp bytes.
		byte[] result = new byte[1+addr.length];
		result[0] = header;
		System.arraycopy(addr, 0, result, 1, addr.length);
		return result;
	}

	/**
	 * set the TimeStamp
	 * @param newTimeStamp new timestamp value as a 64 bit long
	 */
	private void setTimestamp(long newTimeStamp)
	{
		this.timeStamp = newTimeStamp;
	}

	/**
	 * get the updated timestamp after running execute.
	 * @return Currently active time stamp as a 64 bit long
	 */
	public long getTimestamp()
	{
		return timeStamp;
	}

	/**
	 * {@inheritDoc}
	 * <br>adding time stamp
	 */
	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer(super.toString());
		buff.append(" time: ");
		buff.append(getTimestamp());
		if(this.rBit)
			buff.append(" Note clock frequency changed since last TS packet.");
		return buff.toString();
	}
}

/*
 * Decodes a raw ETM trace byte array into a list of packet objects. decompress walks the bytes
 * from offset 0. At each position, processPacket takes the first SupportedPackets entry whose
 * masked header bits match the byte, builds that entry's packet class by reflection, and resumes
 * at the offset the packet reports. Decoding failures become ErrorParsingPacket entries instead of
 * ending the walk, and every packet shares one State.
 */
package com.fenvavio.etmetb.decompress;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class ETM_3_Decompressor extends Decompressor
{
	/**
	 * A byte belongs to an entry when its bits under mask equal format's bits. Lookup takes the
	 * first match in declaration order, so BranchAddress, which tests only bit 0, claims every odd
	 * byte; for example, 0x71 is decoded as a branch address, not ISyncCount.
	 */
	private enum SupportedPackets
	{
		BranchAddress(0x1, 0x1, BranchAddressPacket.class),
		ASync(0x0, 0xFF, ASyncPacket.class),
		CycleCount(0x4, 0xFF, CycleCountPacket.class),
		ISync(0x8, 0xFF, ISyncPacket.class),
		Trigger(0xC, 0xFF, TriggerPacket.class),
	    OutOfOrderData_T01(0x20, 0xF3),
	    OutOfOrderData_T10(0x40, 0xF3),
	    OutOfOrderData_T11(0x60, 0xF3),
	    StoreFailed(0x50, 0xFF),
	    ISyncCount(0x70, 0xFF, ISyncPacket.class),
	    // I-Sync with cycle count has the long cycle format.
	    OutOfOrderPlaceHolder_T01(0x54, 0xDF, OutOfOrderPlaceholderPacket.class),
	    OutOfOrderPlaceHolder_T10(0x58, 0xDF, OutOfOrderPlaceholderPacket.class),
	    OutOfOrderPlaceHolder_T11(0x5C, 0xDF, OutOfOrderPlaceholderPacket.class),
	    Reserved_1(0x12, 0xD3),
	    Reserved_2(0x10, 0xF3),
	    Reserved_3(0x30, 0xFB),
	    VMID(0x3C, 0xFF, VMIDpacket.class),
	    Reserved_4(0x30, 0xF7),
	    NormalData(0x2, 0xD3),
	    Reserved_5(0x52, 0xF3),
	    TimeStamp(0x42, 0xFB, TimeStampPacket.class),
	    Reserved_6(0x4A,0xEB),
	    DataSuppressed(0x62, 0xFF),
	    Ignore(0x66, 0xFF, IgnorePacket.class),
	    ValueNotTraced(0x6A, 0xEF),
	    ContextID(0x6E, 0xFF, ContextIDPacket.class),
	    ExceptionExit(0x76, 0xFF, ExceptionExitPacket.class),
	    ExceptionEntry(0x7E, 0xFF, ExceptionEntryPacket.class),
	    Reserved_7(0x72, 0xFF),

	    PHeader(0x80, 0x81, PHeaderPacketWrapper.class);
	    private int format;
	    private int mask;

	    Class<? extends Packet> packetClass;
	    SupportedPackets(int format, int mask)
	    {
	        this.format = format;
	        this.mask = mask;
	        packetClass = UnhandledPacket.class;
	    }
	    SupportedPackets(int format, int mask, Class<? extends Packet> packetClass)
	    {
	        this.format = format;
	        this.mask = mask;
	        this.packetClass = packetClass;
	    }

	    /**
	     * Bytes are sign-extended when promoted, but every mask fits in eight bits, so only the
	     * low byte counts; with PHeader, 0x84 & 0x81 gives 0x80 and matches, while 0x85 gives 0x81
	     * and does not.
	     */
	    public boolean matches(byte value)
	    {
	        if ((value & mask) == (format & mask))
	            return true;
	        return false;
	    }

	    /**
	     * values() returns a new array on each call, so lookups reuse this one copy.
	     */
	    private static final SupportedPackets[] valuesCaches = values();
		public static final SupportedPackets[] cachedValues() {
	    	return valuesCaches;
	    }

	    public static SupportedPackets matchingFormat(byte value)
	    {
	        for (SupportedPackets supported : cachedValues())
	        {
	            if (supported.matches(value))
	                return supported;
	        }
	        return null;
	    }
	    /**
	     * Invokes a (byte[], int, State) constructor of packetClass. Anything that constructor
	     * throws arrives wrapped in InvocationTargetException, and the cause's message is kept. In
	     * every caught case, the finally block substitutes an ErrorParsingPacket carrying the
	     * message, which may be null.
	     */
	    public Packet getNewPacket(byte[] data, int offset, State state)
	    {
	    	Packet result = null;
	        String errorMessage = null;
	        try
	        {
	            Constructor<? extends Packet> constructor
	                    = packetClass.getDeclaredConstructor(byte[].class, Integer.TYPE, State.class);
	            result = constructor.newInstance(data, offset, state);
	        }
	        catch (IllegalArgumentException e)
	        {
	            errorMessage = e.getMessage();
	        }
	        catch (SecurityException e)
	        {
	            errorMessage = e.getMessage();
	        }
	        catch (InstantiationException e)
	        {
	            errorMessage = e.getMessage();
	        }
	        catch (IllegalAccessException e)
	        {
	            errorMessage = e.getMessage();
	        }
	        catch (InvocationTargetException e)
	        {
	            Throwable cause = e.getCause();
	            if (cause != null)
	                errorMessage = cause.getMessage();
	            else
	                errorMessage = e.getMessage();
	        }
	        catch (NoSuchMethodException e)
	        {
	            errorMessage = e.getMessage();
	        }
	        catch (IllegalStateException e)
	        {
	            errorMessage = e.getMessage();
	        }
	        finally
	        {
	            if (result == null)
	                result = new ErrorParsingPacket(data, offset, state, errorMessage);
	        }
	        return result;
	    }
	}
	/**
	 * Passed to every packet this decompressor builds; ISyncPacket, for one, writes the PC and
	 * instruction set into it, so decoding order affects what later packets see.
	 */
	private State state;

	private boolean foundFirstAsync = false;
	private boolean foundFirstIsync = false;

	private int offset;

	public ETM_3_Decompressor(State state)
	{
		this.state = state;
		getConfiguration();
		// Created once here; decompress appends to it without clearing, so a second call adds to
		// the earlier results.
		packets = new LinkedList<Packet>();
	}
	private void getConfiguration()
	{
	}
	@Override
	public void decompress(byte[] data, IProgressMonitor monitor)
	{
		if (data == null)
			throw new NullPointerException("data was null");
		if (monitor == null)
			monitor = new NullProgressMonitor();
		if (state.getInstructionFactory() == null)
			throw new NullPointerException("instruction factory was null");
		this.data = data;
		offset = 0;
		try
		{
			String taskText = "processing data";
			monitor.beginTask(taskText, data.length);
			int lastOffset = 0;
			// loop over the whole of the ETM data trace
			while (offset < data.length)
			{
				// The loop advances only because each packet, error packets included, ends past
				// its start.
				processPacket();
				// Progress units are bytes, matching beginTask(data.length); a packet spanning
				// offsets 4 to 9 reports 5.
				monitor.worked(offset - lastOffset);
				lastOffset = offset;
			}
			getPackets();
		}
		finally
		{
			// Kept in finally so the monitor is closed even if decoding throws.
			monitor.done();
		}
	}

	/**
	 * Parses an ASyncPacket at offset, queuing an ErrorParsingPacket with the message instead if
	 * it throws IllegalStateException; either way, offset moves to the queued packet's end.
	 */
	private void findInitialAsyncPacket()
	{
		Packet async = null;
		try
		{
			async = new ASyncPacket(data, offset, state);
			foundFirstAsync = true;
		}
		catch (IllegalStateException ise)
		{
			async = new ErrorParsingPacket(data, offset, state, ise.getMessage());
		}
		offset = async.getOffset();
		packets.add(async);
	}

	private void processPacket()
	{
		Packet fromPacket = SupportedPackets.matchingFormat(data[offset]).getNewPacket(data, offset, state);
		if (fromPacket == null)
			throw new IllegalStateException("Unrecognised packet.");
		offset = fromPacket.getOffset();
		boolean add = true;
		// ISyncCount headers also build ISyncPacket, so either I-Sync form sets this flag.
		if(!foundFirstIsync)
		{
			if (fromPacket instanceof ISyncPacket)
			{
				foundFirstIsync = true;
			}
			else if (fromPacket instanceof ErrorParsingPacket)
			{
				add = true;
			}
			else if (fromPacket instanceof TriggerPacket)
			{
				add = true;
			}
		}
		if(add)
		{
			packets.add(fromPacket);
		}
	}
}

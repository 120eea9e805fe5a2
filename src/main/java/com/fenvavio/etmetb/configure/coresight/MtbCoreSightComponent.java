package com.fenvavio.etmetb.configure.coresight;

import com.fenvavio.etmetb.capture.DsfGdbRamAccess;
import com.fenvavio.etmetb.capture.IRam;
import com.fenvavio.etmetb.registers.Register;
import com.fenvavio.etmetb.registers.mtb.MTB_BASE;
import com.fenvavio.etmetb.registers.mtb.MTB_FLOW;
import com.fenvavio.etmetb.registers.mtb.MTB_MASTER;
import com.fenvavio.etmetb.registers.mtb.MTB_POSITION;
import com.fenvavio.etmetb.service.EtbService;
import com.fenvavio.utils.general.Reporter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataReadMemoryBytesInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataWriteMemoryInfo;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Provides access to the MTB configuration
 * 
 */
public class MtbCoreSightComponent extends CoreSightComponent
{
	// Registers
	protected Register<MTB_BASE> rBase;
	protected Register<MTB_POSITION> rPosition;
	protected Register<MTB_MASTER> rMaster;
	protected Register<MTB_FLOW> rFlow;
	
	/**
	 * Whether the MTB is used or not
	 */
	protected boolean used;

	// Address width of the MTB
	protected int AWIDTH = 11;
	// Address width / 4 - used during address calculations
	protected int quarterSpace = 0;
	// Number of 32bit words per download chunk
	protected int CHUNK_SIZE = 128;
	
	// set to true while we are accessing the target - used to avoid race conditions while removing / freeing the MTB instruments
	private AtomicBoolean isAccessingTarget = new AtomicBoolean(false);
		
	// combined trace read from target
	protected List<byte[]> accumulatedTrace;
	
	/**
	 * Constructs a MtbCoreSightComponent
	 * 
	 * @param base Base address of the MTB
	 * @param mem Memory access of the MTB
	 * @throws Exception 
	 */
	public MtbCoreSightComponent(int base, IRam mem) throws Exception 
	{
		// The order matters: the registers must exist before discoverAddressWidth writes
		// rPosition, and checkValues needs the AWIDTH that discovery sets.
		super(base, mem);
		initRegisters();
		discoverAddressWidth();
		checkValues();
		used = false;
		setAutoResume(false);
	}
	
	/**
	 * Check for errors and log a warning if the mask had to be corrected
	 */
	private void checkValues()
	{
		/*
		 * Ensure that the mask isn't too big (beyond the bottom 4 bits in from the end of the RAM)
		 * this would be bad as we could hit the flags for other components.
		 */
		int mask = rMaster.get(MTB_MASTER.MASK);
		// Example with AWIDTH 11: mask 7 gives 7 + 4 >= 11, so the mask is cut to 11 - 4 - 1 = 6.
		// The write is delayed, so the target only sees it on the next write of rMaster.
		if ( (mask + 4) >= AWIDTH)
        {
			int newMask = AWIDTH - 4 - 1;
			String message = "Warning: MTB detected a mask length "+mask+" with AWIDTH="+AWIDTH+". Setting mask to "+newMask;
			rMaster.setValueDelayed(MTB_MASTER.MASK, newMask);
			Reporter.log(message);
        }
	}


	/**
	 * Initialse the MTB Registers
	 * @throws Exception
	 */
	protected void initRegisters() throws Exception
	{
		rBase = new Register<MTB_BASE>(fMemory, getBaseAddress(), MTB_BASE.class);
		rPosition = new Register<MTB_POSITION>(fMemory, getBaseAddress(), MTB_POSITION.class);
		rMaster = new Register<MTB_MASTER>(fMemory, getBaseAddress(), MTB_MASTER.class);
		rFlow = new Register<MTB_FLOW>(fMemory, getBaseAddress(), MTB_FLOW.class);
	}
	
	
	/**
	 * Get the base address of the SRAM Buffer
	 * @return Base address of the RAM buffer
	 */
	public int getSRamBaseAddress()
	{
		return rBase.get(MTB_BASE.BASE);
	}

	/**
	 * Set the base address of the SRAM buffer
	 * @param baseAddress Base address of the RAM buffer
	 */
	public int setSRamBaseAddress(int baseAddress)
	{
		rBase.setValueDelayed(MTB_BASE.BASE, baseAddress);
		return getSRamBaseAddress();
	}

	/**
	 * Get the offset of the pointer into the RAM buffer
	 * @return Offset into the RAM buffer to where the next packet will be written
	 */
	public int getRelativePointer()
	{
		// POINTER counts 8-byte units, so shifting left 3 gives bytes; POINTER 5 gives offset 40.
		return rPosition.get(MTB_POSITION.POINTER) << 3;
	}
	
	/**
	 * Get the absolute address where the next packet will be written to SRAM 
	 * @return Address in SRAM where next trace will be written to
	 * @throws Exception
	 */
	public int getAbsolutePointer() throws Exception
	{
		return getSRamBaseAddress() + getRelativePointer();
	}
	
	/**
	 * Has the MTB wrapped around? 
	 * @return <code>true</code> if the internal buffer has wrapped, <code>false</code> otherwise
	 */
	public boolean isWrapped()
	{	
		// The value comes from the local copy, so it is only as fresh as the last refresh or read
		// of rPosition.
		if (rPosition.get(MTB_POSITION.WRAP) == 1)
			return true;
		else
			return false;
	}
	
	// Access the MASK register of the MTB
	// The MASK register determines the size of the internal trace buffer
	/**
	 * Set the size of the internal buffer
	 * @param mask Size of the internal buffer (must be in the range 0 to 31)
	 */
	public int setMask (int mask)
	{
		// The range is checked here because computeActualMask relies on it.
		if ((mask < 0) || (mask > 31))
			throw new IllegalArgumentException("Mask must be in the range 0 to 31");
		
		rMaster.setValueDelayed(MTB_MASTER.MASK, mask);
		return getMaskLength();
	}
	
	/**
	 * Get the actual size of the internal buffer
	 * @return Size of the internal buffer
	 */
	public int getActualMask ()
	{
		return MtbCoreSightComponent.computeActualMask(rMaster.get(MTB_MASTER.MASK));
	}
	
	public static int computeActualMask (int maskLength)
	{
		// Java masks int shift counts to 5 bits, so 1 << 32 would really shift by 0; 28 and
		// above, whose mask covers all 32 bits, are therefore mapped straight to an all-zero mask.
		if (maskLength >= 28)
			return 0;

		// Example: maskLength 6 gives 1 << 10 = 0x400, minus 1 is 0x3FF, inverted is 0xFFFFFC00,
		// so only the offset bits at or above 1 KiB stay set.
		int mask = (1 << (maskLength + 4));
		mask --;
		return ~mask;
	}
	
	/**
	 * Get the current mask register value
	 * @return Mask register value
	 */
	public int getMaskLength()
	{
		return rMaster.get(MTB_MASTER.MASK);
	}
	
	/**
	 * Set the autohalt flag
	 * @param state Whether auto halt should be enabled or not
	 */
	public void setAutoHalt(boolean state)
	{
		rFlow.setValueDelayed(MTB_FLOW.AUTOHALT, state ? 1 : 0);
	}
	
	/**
	 * Set the auto stop flag
	 * @param state Whether auto stop should be enabled or not
	 */
	public void setAutoStop(boolean state)
	{
		rFlow.setValueDelayed(MTB_FLOW.AUTOSTOP, state ? 1 : 0);
	}
	
	/**
	 * Get the auto stop flag
	 * @return Whether auto stop is enabled or not
	 */
	public boolean getAutoStop()
	{
		if (rFlow.get(MTB_FLOW.AUTOSTOP) == 1)
			return true;
		else
			return false;
	}
	
	/**
	 * Get the auto halt flag
	 * @return Whether auto halt has is enabled or not 
	 */
	public boolean getAutoHalt()
	{
		if (rFlow.get(MTB_FLOW.AUTOHALT) == 1)
			return true;
		else
			return false;
	}
	
	/**
	 * Set the watermark 
	 * @param wm Watermark byte offset of the internal trace buffer 
	 */
	public void setWatermark(int wm)
	{
		// The field holds 8-byte units, so the low 3 bits are dropped; 100 is stored as 12 and
		// read back as 96.
		rFlow.setValueDelayed(MTB_FLOW.WATERMARK, wm >> 3);
	}
	
	/**
	 * Get the current watermark
	 * @return Watermark byte offset of the internal trace buffer
	 */
	public int getWatermark()
	{
		return rFlow.get(MTB_FLOW.WATERMARK) << 3;
	}
	
	/**
	 * Refresh the master register from the target and return a copy of it
	 * @return Copy of the master register
	 * @throws Exception If reading the master register fails
	 */
	protected Register<MTB_MASTER> getMasterValue() throws Exception
	{
		rMaster.refresh(fMemory, getBaseAddress());
		// A separate register is returned so the caller can edit it without touching rMaster until
		// setMasterValue.
		return new Register<MTB_MASTER>(rMaster.getValue(), MTB_MASTER.class);
	}
	
	/**
	 * Replace the local master register and write it to the hardware
	 * @param master New master register
	 * @return Value written to the master register
	 * @throws Exception If writing the master register fails
	 */
	protected int setMasterValue(Register<MTB_MASTER> master) throws Exception
	{
		// This replaces the held object rather than copying into it, so the caller's register
		// becomes the live one.
		rMaster = master;
		rMaster.setValue(fMemory, getBaseAddress());
		return rMaster.getValue();
	}
	
	/**
	 * Download the RAM contents of the MTB, add them to the accumulated trace and return all accumulated trace
	 * @throws Exception
	 */
	public byte[] downloadBuffer(IProgressMonitor pm) throws Exception
	{	
		// Spins until no other download or halt handling is using the target.
		while (!isAccessingTarget.compareAndSet(false, true))
			Thread.sleep(10);
		
		try
		{
			//Download
			accumulateTrace(doDownloadBuffer(pm));		
			//Reset the pointer
			setPointerToStartOfRange();
			// Position is written before master, so the reset pointer is in place before any pending
			// master change takes effect.
			rPosition.setValue(fMemory,getBaseAddress());
			rMaster.setValue(fMemory, getBaseAddress());
		}
		finally
		{
			isAccessingTarget.set(false);
		}
		
		// Returns every download since the last program(), not just this one.
		return MtbCoreSightComponent.this.combineListOfBytes(accumulatedTrace);
	}
	
	/**
	 * Function to take a list of byte arrays and creates and returns a single continuous single byte array
	 * @param list
	 * @return Resulting byte[]
	 */
	private byte[] combineListOfBytes(List<byte[]> list)
	{
		// A null list, meaning nothing was accumulated yet, yields an empty array. Otherwise the
		// arrays are joined in list order.
		if (list == null)
			return new byte[0];
		int len = 0;
		for (byte[] bytes:list)
			len += bytes.length;
		byte[] bitStream = new byte[len];
        int i = 0;
        for (byte[] bytes:list)
        {
        	System.arraycopy(bytes, 0, bitStream, i, bytes.length);
            i += bytes.length;
        }
        
		return bitStream;
	}
	/**
	 * Real function which downloads the RAM contents of the MTB and returns them
	 * @throws Exception
	 */
	protected byte[] doDownloadBuffer(IProgressMonitor pm) throws Exception
	{			
		if (pm == null)
			pm = new NullProgressMonitor();
		
		//Since the pointer will change over the course of getting the bits we only want to read up to the current position						
		int scale = 1000;
		// The task has 20 units of 1000 each: 1 for the chunk calculation and 19 for the read.
		pm.beginTask("Download MTB buffer", 20*scale);
		
		// Get the latest pointer from the target
		rPosition.refresh(fMemory, getBaseAddress());
		
		// The position must be refreshed first, since pointer and wrap flag decide both ranges.
		List<ChunkInfo> chunkList = calcChunksBeforeAndAfterPointer();
		
		pm.worked(1*scale);

		//Read from the _before_ chunk, then append the _after_ chunk to it
    	byte[] bitStream = chunkRead(chunkList, new SubProgressMonitor(pm, 19*scale));

		pm.done();
		return bitStream;
	}
	

	
	
	/**
	 * Read all of the chunks contained in chunkList and return them all pasted together in a byte array 
	 * @param chunkList
	 * @param pm
	 * @return
	 * @throws Exception
	 */
	private byte[] chunkRead(List<ChunkInfo> chunkList, IProgressMonitor pm) throws Exception
	{
		byte[] bitStream;
		
		int numWordsToDownload = 0;
		for (ChunkInfo chunk : chunkList) 
		{
			numWordsToDownload += chunk.getNumWords();
		}

		if (pm == null)
			pm = new NullProgressMonitor();
		
		if (numWordsToDownload == 0)
		{
			pm.beginTask("Downloading data", 1);
			bitStream = new byte[0];
		}
		else
		{
			pm.beginTask("Downloading data", numWordsToDownload);
			// The buffer is sized on the assumption of 4 bytes per word. Chunks are joined in list
			// order, which puts the oldest data first.
			bitStream = new byte[numWordsToDownload*4];
			int offset = 0;
			// only entered if number of words >0, so should prevent any unsigned maths going wrong
			for (ChunkInfo chunk : chunkList) {
				// chunk.getStart() is a byte offset into the buffer, and calculateSRamAddress
				// turns it into a target address.
				byte[] readMemory = fMemory.readWords(calculateSRamAddress(chunk.getStart()), chunk.getNumWords());
				System.arraycopy(readMemory, 0, bitStream, offset, readMemory.length);
				offset += readMemory.length;
				pm.worked(chunk.getNumWords());
			}
		}
		pm.done();
		return bitStream;
	}

	
	
	/**
	 * Calculates the chunks to read from the trace buffer, oldest data first.
	 * 
	 * If the buffer has wrapped, the range from the pointer to the end of the masked range
	 * is read first. Then the range from the start of the masked range up to the pointer is read.
	 * 
	 * @return A list of chunks covering the two ranges described above. 
	 */
	protected List<ChunkInfo> calcChunksBeforeAndAfterPointer()
	{
		int relativePointer = getRelativePointer();
		boolean wrapflag = isWrapped();
				
		// Calculate
		int bitPatternBelowMask = ~getActualMask();
		// Start of the masked range - bits above the mask range only
		int topStart = (relativePointer & (~bitPatternBelowMask));
		// /4 to convert the number of bytes below the pointer into 32bit words
		int numWordsTop = (relativePointer & bitPatternBelowMask) >>> 2;
		//When wrapped flag is set, it means that higher addresses hold the _oldest_ data, and lower hold _newest_
		//We add 1 here because MTB_POSITION.POINTER holds _next address_to_write_to
		int flippedWordsBottom = 0;
		if (wrapflag)
		{
			// In the same example, wrapped, 0x3FF - 0x128 + 1 = 0x2D8 bytes gives 182 words, and
			// 182 + 74 = 256 words fills the 1 KiB window. The +1 turns the inclusive last offset
			// into a count.
			int flippedBytesBottom = bitPatternBelowMask - (relativePointer & (bitPatternBelowMask)) + 1;
			flippedWordsBottom = flippedBytesBottom >>> 2; // divide by 4
		}
		//If the wrap flag is set we read the "bottom" of the address space first
		//Then, we read the "top" of the address space

		List<ChunkInfo> result = new ArrayList<ChunkInfo>(); 
		// The range from the pointer to the window end holds the oldest data, so it is added
		// before the range from the window start to the pointer.
		if (flippedWordsBottom != 0)
		{
			List<ChunkInfo> bottomChunks = calculateChunkAddresses(relativePointer, flippedWordsBottom, CHUNK_SIZE);
			result.addAll(bottomChunks);
		}
		if (numWordsTop != 0 ) 
		{
			List<ChunkInfo> topChunks = calculateChunkAddresses(topStart, numWordsTop, CHUNK_SIZE);
			result.addAll(topChunks);
		}
		return result;
	}
	
	
	/**
	 * Calculates RAM addresses to read. 
	 * 
	 * Start from 'start', covering totalNumWords.
	 * DO NOT attempt to return more than 'chunksize' words.
	 * DO NOT allow any chunks to wrap, rather each chunk has to be contiguous
	 * 
	 * Our input is the number of 32bit entries in the buffer (not counting the flags bits)
	 *  
	 * @param start
	 * @param totalNumWords
	 * @param chunksize maximum size of chunk
	 * @return A list of chunks
	 */
	protected List<ChunkInfo> calculateChunkAddresses(int start, int totalNumWords, int chunksize)
	{

		// Precondition: the chunk must be no larger than a quarter of the space. With CHUNK_SIZE
		// from setAWidth the chunk is exactly quarterSpace bytes. Before setAWidth runs,
		// quarterSpace is 0 and every call throws.
		if ((chunksize * 4) > this.quarterSpace)
			throw new IllegalArgumentException("Chunk size must be less than a quarter of the adddressable space to handle wrapping");
		
		if (totalNumWords == 0) return new ArrayList<ChunkInfo>(0);
		

		// Measured in bytes
		int maxChunkSize = 4 * chunksize;
		// This is only a capacity hint; an unaligned start can add one extra chunk.
		int maxOccupiedChunks = 1 + totalNumWords/chunksize; 

		ArrayList<ChunkInfo> chunks = new ArrayList<ChunkInfo>(maxOccupiedChunks);

		int numRemaining = totalNumWords;
		int currStart = start;
		
		// Chunks never cross a maxChunkSize-aligned boundary, so the first chunk is short when
		// start is unaligned. With 512-byte chunks and start 0x128, the first chunk ends at 0x1FF
		// with 54 words, and the next starts at 0x200.
		for (int i = 0; numRemaining > 0; i++)
		{
			//Find the end of the chunk
			int currEnd = (currStart | (maxChunkSize - 1));	
			
			//--------------
			//How big can it be?
			//Size of the chunk in words, up to the next boundary
			int currMaxSize = ((currEnd - currStart + 0x1) / 4);
			
			//But how much data is actually left to read?
			int currSize = numRemaining < currMaxSize ? numRemaining : currMaxSize;
			//Register the chunk
			chunks.add(new ChunkInfo(i, currStart,currSize));
			//Update the number remaining
			numRemaining -= currSize;

			//Advance
			currStart = currEnd + 1;
		}
		return chunks;
		
	}

	
	/**
	 * Program the MTB with the current configuration
	 * @throws Exception 
	 */
	public void program() throws Exception
	{			
		// Writes position, then master, then flow. A new session clears the accumulated trace.
		rPosition.setValue(fMemory,getBaseAddress());
		rMaster.setValue(fMemory, getBaseAddress());
		rFlow.setValue(fMemory, getBaseAddress());
		used = true;
		accumulatedTrace = null;
	}

	
	/**
	 * Load local copies of the MTB registers from target 
	 * @throws Exception
	 */
	public void refresh() throws Exception
	{			
		rPosition.refresh(fMemory, getBaseAddress());
		rMaster.refresh(fMemory, getBaseAddress());
		rFlow.refresh(fMemory, getBaseAddress());
		// This may queue a delayed mask correction that only reaches the target on the next write
		// of rMaster.
		checkValues();
	}
	
	/**
	 * Is capture enabled
	 * @return <code>true</code> if capture is enabled, <code>false</code> otherwise
	 */
	public boolean getEnabled()
	{
		if (rMaster.get(MTB_MASTER.EN) == 1)
			return true;
		else
			return false;
	}
	
	
	/**
	 * Enable capture
	 * @param state
	 */
	public void setEnabled(boolean state)
	{
		rMaster.setValueDelayed(MTB_MASTER.EN, state ? 1 : 0);
	}
	
	
	/**
	 * Is external trigger enabled?
	 * @return <code>true</code> If external trigger is enabled, <code>false</code> otherwise 
	 */
	public boolean getTStartEnabled()
	{
		if (rMaster.get(MTB_MASTER.TSTARTEN) == 1)
			return true;
		else
			return false;
	}
	
	
	/**
	 * Enable external trigger 
	 * @param state
	 */
	public void setTStartEnabled(boolean state)
	{
		rMaster.setValueDelayed(MTB_MASTER.TSTARTEN, state ? 1 : 0);
	}
	
	/**
	 * Is external stop enabled?
	 * @return <code>true</code> if external stop is enabled, <code>false</code> otherwise
	 */
	public boolean getTStopEnabled()
	{
		if (rMaster.get(MTB_MASTER.TSTOPEN) == 1)
			return true;
		else
			return false;
	}
	
	
	/**
	 * Set external stop 
	 * @param state
	 */
	public void setTStopEnabled(boolean state)
	{
		rMaster.setValueDelayed(MTB_MASTER.TSTOPEN, state ? 1 : 0);
	}
	
	/**
	 * Set the byte offset into the buffer at which the next packet will be written
	 * @param address Byte offset of next packet to be written
	 */
	public void setRelativePointer(int address)
	{
		// The unsigned shift makes -1 become 0x1FFFFFFF, so every bit of the field is set.
		rPosition.setValueDelayed(MTB_POSITION.POINTER, address >>> 3);		// POINTER field holds the offset in 8 byte units, so shift right 3
	}
	
	
	/**
	 * Sets AWIDTH, the MTB SRAM buffer size 
	 * @param awidth
	 */
	public void setAWidth(int awidth)
	{
		this.AWIDTH = awidth;
		// Example: AWIDTH 11 gives 1024 bytes, quarterSpace 256 and CHUNK_SIZE 64 words, which is
		// 256 bytes.
		this.quarterSpace = this.getMaxNumberOfBytes() / 4;
		this.CHUNK_SIZE = this.quarterSpace / 4;
	}
	
	/**
	 * Get the total number of bytes supported by the MTB.
	 * @return Maximum number of bytes in the RAM buffer.
	 */
	public int getMaxNumberOfBytes()
	{
		return 1 << (this.getAWidth() - 1);
	}
	
	
	/**
	 * Get AWIDTH, the MTB SRAM buffer size 
	 * @return AWIDTH
	 */
	public int getAWidth()
	{
		return AWIDTH;
	}

	
	/**
	 * Discover the address width by writing all ones to the position pointer and reading it back.
	 * Restore the original position register afterwards.
	 * 
	 * @throws Exception
	 */
	private void discoverAddressWidth() throws Exception
	{		
		//Stash the current position register, as we're about to use it.
		int orgPosition = getRelativePointer();
		// Writing all ones lets the hardware keep only the pointer bits it implements, so the
		// read-back shows the width.
		int max = -1;

		//Write max into the (byte based) position register
		setRelativePointer(max);
		
		rPosition.setValue(fMemory,getBaseAddress());
		//Read back the shift to find the size of AWIDTH
		int maxPointer = getRelativePointer();
		//Remember to restore the position register
		setRelativePointer(orgPosition);
		rPosition.setValue(fMemory,getBaseAddress());		
		
		//Recall maxPointer is 8 bit aligned
		int awidth =	31 - Integer.numberOfLeadingZeros( maxPointer );
		awidth += 1;	// Add on 1 to ensure MTB_POSITION.POINTER < MTB_POSITION.POINTER + SIZE is always < (at least) 2^AWIDTH

		this.setAWidth(awidth);
	}

	
	/**
	 * Clear any bits that would cause the address to be out of range
	 */
	public void setPointerToStartOfRange()
	{
		// Keeps only the bits above the mask, moving the pointer to the start of its masked
		// window; with maskLength 6, 0x128 becomes 0. The change is delayed, so callers must still
		// write rPosition.
		setRelativePointer(getRelativePointer() & MtbCoreSightComponent.computeActualMask(getMaskLength()));
		clearWrapFlag();
	}
	
	/**
	 * Clears the MTB_POSITION.WRAP flag
	 */
	protected void clearWrapFlag()
	{
		//Write the clear-wrap flag
		//No need to fiddle with the position pointer here, for delayed writes
		//it will be written first, always followed by the flags write
		rPosition.setValueDelayed(MTB_POSITION.WRAP, 0);
	}
		
	/***
	 * Calculate the actual RAM address, based on the byte offset into the RAM buffer.
	 * Offsets below three quarters of the space are shifted up by a quarter,
	 * the rest wrap around to the start of the RAM buffer.
	 * @param lin Position into the SRAM buffer
	 * @return SRAM physical memory address to read the specified data entry from
	 */
	public int calculateSRamAddress(int lin)
	{
		// The offset is reduced modulo the buffer size, getMaxNumberOfBytes().
		int rounded = lin & ((1 << (this.AWIDTH - 1)) - 1);

		// Example with AWIDTH 11: offsets 0 to 767 map to base+256 to base+1023, and 768 to 1023
		// map to base to base+255. Chunks from calculateChunkAddresses never straddle 768, so each
		// read stays contiguous.
		if (rounded < (this.quarterSpace * 3)) 
		{
			return this.getSRamBaseAddress() + this.quarterSpace + rounded;	
		} 
		else 
		{
			return this.getSRamBaseAddress() + rounded - (3*this.quarterSpace);
		}

	}
		
	public boolean isHaltRequest()
	{
		if (rMaster.get(MTB_MASTER.HALTREQ)==1)
			return true;
		else
			return false;
	}
	
	/**
	 * Returns whether the MTB has been programmed
	 * 
	 * @return <code>true</code> if the MTB is being used, <code>false</code> otherwise
	 */
	public boolean isUsed()
	{
		return this.used;
	}
	
	
	/**
	 * Process a halt request using DSF, if the memory access supports it
	 * 
	 * @param pm
	 * @param aService
	 * @throws Exception
	 */
	public void processHalt(IProgressMonitor pm, EtbService aService)
		throws Exception
	{
		// For any other memory access this does nothing.
		if (fMemory instanceof DsfGdbRamAccess)
			this.processHaltUsingPureDsf(pm, ((DsfGdbRamAccess)fMemory).getExecutor(), aService);
	}
	
	/**
	 * Download the buffer and reset the MTB if a halt was requested
	 * To be definitely called on the debug thread, not executor threads
	 * @throws Exception
	 */
	protected void processHaltWithQuerys(IProgressMonitor pm) throws Exception
	{
		if (pm == null)
			pm = new NullProgressMonitor();
		
		int scale = 1000;
		pm.beginTask("Downloading buffer and resetting MTB", 2*scale);
		
		// Unlike downloadBuffer, this does not wait: if another access is running, it returns at
		// once.
		if (!isAccessingTarget.compareAndSet(false, true))
		{
			pm.done();
			return;
		}

		try
		{
			rMaster.refresh(fMemory, getBaseAddress());
			pm.worked(1*scale);

			if (this.isHaltRequest() == true)
			{
				accumulateTrace(doDownloadBuffer(new SubProgressMonitor(pm, 1*scale)));
				
				//Reset the pointer
				setPointerToStartOfRange();
				
				//Write to the position register to start again at the "start" of the range
				rPosition.setValue(fMemory,getBaseAddress());

				// HALTREQ is cleared only after the new position is written.
				rMaster.setValue(MTB_MASTER.HALTREQ, 0, fMemory, getBaseAddress());
		
			}
		}
		finally
		{
			isAccessingTarget.set(false);
		}
		
		pm.done();
	}

	/**
	 * This is synchronized because it is called both from DSF executor callbacks and from the
	 * calling thread. The list is created lazily, and program() sets it back to null.
	 */
	protected synchronized void accumulateTrace(byte[] trace)
	{
		if (accumulatedTrace == null)
			accumulatedTrace = new LinkedList<byte[]>();
		
		accumulatedTrace.add(trace);
	}

	/**
	 * use to trigger automatically resume when halting
	 */
	private boolean autoResume;
	public boolean isAutoResume() {
		return autoResume;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}


	/**
	 * Report progress for an MTB auto halt resume
	 * @throws Exception
	 */
	public void processHaltResume(IProgressMonitor pm) throws Exception
	{
		if (pm == null)
			pm = new NullProgressMonitor();
		
		int scale = 1000;
		pm.beginTask("Processing MTB auto halt resume", 2*scale);

		// This only opens and closes the task; there is no target access.
		pm.done();
	}
	
	protected void processHaltUsingPureDsf(IProgressMonitor monitor, DsfExecutor executor, EtbService service)
	{
		assert (monitor != null) : "Progress monitor must be non-null - do null check before calling processHaltUsingPureDsf";

		final int SCALE = 10000;

		int totalWork;
		// The 20-unit steps are the master write, the position write and, when auto resume is on,
		// the resume.
		if (autoResume)
			totalWork = SCALE + 20 + 20 + 20;
		else
			totalWork = SCALE + 20 + 20;

		monitor.beginTask(autoResume ? "Downloading buffer, resetting MTB and resuming" : "Downloading buffer and resetting MTB", totalWork);
		
		if (!isAccessingTarget.compareAndSet(false, true))
		{
			monitor.done();
			return;
		}
		
		if (this.fMemory instanceof DsfGdbRamAccess)
		{
			final DsfGdbRamAccess dsfMemory = (DsfGdbRamAccess)this.fMemory;
			DataRequestMonitor<MIDataReadMemoryBytesInfo> readRegistersMonitor =
					new DataRequestMonitor<MIDataReadMemoryBytesInfo>(executor, null)
					{
						@Override
						protected void handleSuccess()
						{
							// The two words read from the base are the position at offset 0 and
							// the master at offset 4.
							int master = DsfGdbRamAccess.getIntFromMemBytes(this.getData().getMIMemoryBlock(), MTB_MASTER.offset);
							rMaster.setValue(master);
							if (isHaltRequest() == true)
							{
								int pos = DsfGdbRamAccess.getIntFromMemBytes(this.getData().getMIMemoryBlock(), MTB_POSITION.offset);
								rPosition.setValue(pos);

								monitor.worked(20);
								//Init chunks
								final List<ChunkInfo> chunks = calcChunksBeforeAndAfterPointer();
								
								//Read from the chunks
								CountingRequestMonitor readChunksMonitor = new CountingRequestMonitor(executor, null)
								{
									@Override
									protected void handleSuccess()
									{
										//Aggregate the bitStream, from the returned array
										for (ChunkInfo chunk : chunks) 
										{
											MIDataReadMemoryBytesInfo data = chunk.getData();
											byte[] cdata = DsfGdbRamAccess.getBytesFromMemBytes(data.getMIMemoryBlock());
											accumulateTrace(cdata);
										}
										isAccessingTarget.set(false);
										monitor.done();
										super.handleSuccess();
									}

									@Override
									protected void handleError()
									{
										// A failed read, write or resume also ends the access.
										isAccessingTarget.set(false);
										monitor.done();
										super.handleError();
									}
								};

								//Set how many requests need to return, before this monitor is notified
								if (autoResume)
								{
									// The counting monitor completes only after every chunk read,
									// both register writes and, if enabled, the resume have
									// succeeded.
									readChunksMonitor.setDoneCount(
										chunks.size() +
										1 + //write master
										1 + //write pos
										1); //resume
								}
								else
								{
									readChunksMonitor.setDoneCount(chunks.size() + 2);
								}
								
								for (final ChunkInfo chunk : chunks)
								{
									DataRequestMonitor<MIDataReadMemoryBytesInfo> dataRequestMonitor = 
											new DataRequestMonitor<MIDataReadMemoryBytesInfo>(executor, readChunksMonitor)
											{
												@Override
												protected void handleSuccess()
												{
													chunk.setData(getData());
													monitor.worked(SCALE / chunks.size());
													super.handleSuccess();
												}
											};
									dsfMemory.readMemoryDsf(calculateSRamAddress(chunk.getStart()), chunk.getNumWords(), dataRequestMonitor);
								}

								// These changes are local and delayed; they reach the target
								// through the two explicit writes below.
								setPointerToStartOfRange();
								rMaster.setValueDelayed(MTB_MASTER.HALTREQ, 0);
								dsfMemory.writeMemoryDsf(getBaseAddress() + MTB_POSITION.offset, rPosition.getValue(),
										new DataRequestMonitor<MIDataWriteMemoryInfo>(executor, readChunksMonitor) {
									@Override
									protected void handleSuccess()
									{
										monitor.worked(20);
										super.handleSuccess();
									}
								});
								dsfMemory.writeMemoryDsf(getBaseAddress() + MTB_MASTER.offset, rMaster.getValue(),
										new DataRequestMonitor<MIDataWriteMemoryInfo>(executor, readChunksMonitor) {
									@Override
									protected void handleSuccess()
									{
										monitor.worked(20);
										super.handleSuccess();
									}
								});
								
								if (autoResume)
								{
									service.restartTarget(new RequestMonitor(executor, readChunksMonitor) {
										@Override
										protected void handleSuccess()
										{
											monitor.worked(20);
											if (monitor.isCanceled())
												//stop autoresuming now
												MtbCoreSightComponent.this.autoResume = false;
											super.handleSuccess();
										}
									});
								}
							}
							else
							{
								isAccessingTarget.set(false);
								monitor.done();
							}
							super.handleSuccess();
						}

						@Override
						protected void handleError()
						{
							isAccessingTarget.set(false);
							monitor.done();
							super.handleError();
						}
					};
					
			dsfMemory.readMemoryDsf(getBaseAddress(), 2, readRegistersMonitor);
			// This blocks until the executor callbacks clear the flag, or the thread is interrupted,
			// so it must not run on the executor's own thread.
			while (isAccessingTarget.get())
			{
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					break;
				}
			}
			
		}
		else
		{
			isAccessingTarget.set(false);
			monitor.done();
		}
	}
	
	/**
	 * Describes one contiguous read: start is a byte offset into the trace buffer, and data is
	 * filled in by the DSF read callback.
	 */
	protected class ChunkInfo
	{
		private final int fIndex;
		private final int fStart;
		private final int fWords;
		private MIDataReadMemoryBytesInfo fData;
	
		ChunkInfo(int index, int start, int words)
		{
			this.fIndex = index;
			this.fStart = start;
			this.fWords = words;
			this.fData = null;
		}
	
		public int getIndex()
		{
			return this.fIndex;
		}
	
		public int getStart()
		{
			return this.fStart;
		}
	
		public int getNumWords()
		{
			return this.fWords;
		}
	
		public MIDataReadMemoryBytesInfo getData()
		{
			return this.fData;
		}
	
		public void setData(MIDataReadMemoryBytesInfo data)
		{
			this.fData = data;
		}
	
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("Start: 0x");
			sb.append(Integer.toHexString(this.fStart));
			sb.append(", Words: 0x");
			sb.append(Integer.toHexString(this.fWords));
			return sb.toString();
		}
	}
}

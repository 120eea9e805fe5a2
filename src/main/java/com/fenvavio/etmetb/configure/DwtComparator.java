/*
 * Models one DWT comparator setting: a match value, a mask bit count, a function, a data size
 * code, two link values and start/stop trigger flags. A comparator is built from explicit values,
 * which is also how load builds it, or by reading the FUNCTION, COMP and MASK registers through an
 * IRam and working out which function is set. apply picks one of three writers by function, and
 * each of them ends in setDwtFunction. That method writes FUNCTION and then COMP and MASK for this
 * comparator's slot. save and load round-trip every field under one "Comparator" child per object.
 */
package com.fenvavio.etmetb.configure;

import com.fenvavio.etmetb.Activator;
import com.fenvavio.etmetb.capture.IRam;
import com.fenvavio.etmetb.constants.dwt.DwtAddressCompFunctions;
import com.fenvavio.etmetb.registers.Register;
import com.fenvavio.etmetb.registers.dwt.DWT_COMPn;
import com.fenvavio.etmetb.registers.dwt.DWT_CTRL;
import com.fenvavio.etmetb.registers.dwt.DWT_FUNCTIONn;
import com.fenvavio.etmetb.registers.dwt.DWT_MASKn;
import com.fenvavio.etmetb.util.MementoHelper;

import java.io.IOException;

import org.eclipse.ui.IMemento;

public class DwtComparator {
	
	/**
	 * Must be in 1..16, which setID checks. It also picks the register slot at 0x10 * (ID - 1)
	 * past the DWT base address.
	 */
	private int dwtComparatorID;
	private int dwtComp;
	/**
	 * A count of low address bits to ignore (0..31), not a bit pattern; actualMask holds the
	 * pattern derived from it.
	 */
	private int dwtMask;
	/**
	 * Size code as held in DATAVSIZE: 0 is a byte, 1 a half-word and 2 a word, per the switches
	 * below. Other codes throw when a data value match is read or applied.
	 */
	private int dwtDataSize;
	/**
	 * Low-bit pattern derived from dwtMask in init, used to clear the ignored address bits before
	 * COMP is written.
	 */
	private int actualMask;
	private DwtAddressCompFunctions dwtFunction;
	/**
	 * Values for DATAVADDR0/1. The address and cycle counter writers overwrite both with 0 before
	 * writing, so save can store zeros after an apply.
	 */
	private int link0;
	private int link1;
	
	// Start/stop trigger enables of the comparator configuration
	private boolean enableStart = false;
	private boolean enableStop = false;
	
	// Save memento tags
	private static final String TAG_COMPARATOR = "Comparator";
	private static final String TAG_ID = "ID";
	private static final String TAG_MATCH_VAL = "matchValue";
	private static final String TAG_MASK = "mask";
	private static final String TAG_FUNCTION = "Function";
	private static final String TAG_DATA_SIZE = "DataSize";
	private static final String TAG_LINK0 = "Link0";
	private static final String TAG_LINK1 = "Link1";
	private static final String TAG_ENABLE_START = "EnableStart";
	private static final String TAG_ENABLE_STOP = "EnableStop";
	
	
	/**
	 * Delegates all checks to init, so an ID outside 1..16 or a mask outside 0..31 throws
	 * IllegalArgumentException.
	 */
	public DwtComparator( final int dwtComparatorID, final int dwtComp, final int dwtMask, final DwtAddressCompFunctions dwtFunction, final int dwtDataSize,
			final int link0, final int link1 )
	{
		this.init(dwtComparatorID, dwtComp, dwtMask, dwtFunction, dwtDataSize, link0, link1);
	}
	
	/**
	 * Builds the object from live target state. It can throw from register access, and throws
	 * IllegalStateException for the reserved match flags or a bad data size.
	 */
	public DwtComparator(int comparatorID, IRam iram, int dwtBaseAddress) throws Exception {
		// Store the ID
		setID(comparatorID);
		
		// Read the currently configured state from the target
		final Register<DWT_FUNCTIONn> dwtFunctionRegister = new Register<DWT_FUNCTIONn>(iram, 
				dwtBaseAddress + 0x10 * (this.dwtComparatorID - 1), DWT_FUNCTIONn.class);
		// All three registers are made at the same comparator address, 0x10 * (ID - 1) past the
		// base; for ID 3 that is base + 0x20. setID has already range-checked the ID used here.
		final int dwtComp = (new Register<DWT_COMPn>(iram, 
				dwtBaseAddress + 0x10 * (this.dwtComparatorID - 1), DWT_COMPn.class)).getValue();
		final int dwtMask = (new Register<DWT_MASKn>(iram, 
				dwtBaseAddress + 0x10 * (this.dwtComparatorID - 1), DWT_MASKn.class)).getValue();
		final int dwtFunctionMatch = dwtFunctionRegister.get(DWT_FUNCTIONn.FUNCTION);
		final int dwtDataSize = dwtFunctionRegister.get(DWT_FUNCTIONn.DATAVSIZE);
		final int link0 = dwtFunctionRegister.get(DWT_FUNCTIONn.DATAVADDR0);
		final int link1 = dwtFunctionRegister.get(DWT_FUNCTIONn.DATAVADDR1);
		final int dwt_Match = dwtFunctionRegister.get(DWT_FUNCTIONn.DATAVMATCH);
		final int dwt_cycMatch = dwtFunctionRegister.get(DWT_FUNCTIONn.CYCMATCH);
		// Packs the two flags into a selector, with DATAVMATCH in bit 0 and CYCMATCH in bit 1.
		// DATAVMATCH=1 with CYCMATCH=0 gives 1, a data value match; both set gives 3, which is
		// treated as reserved and throws.
		final int dwtMatchConfig = dwt_Match | (dwt_cycMatch << 0x01);
		
		final DwtAddressCompFunctions dwtFuncSelect;
		int actualDwtComp;

		// Address compare or data value match?
		switch( dwtMatchConfig ) {
		case 0: {
			// Address compare match or disabled, iterate through possible configurations
			DwtAddressCompFunctions tmpConfig = DwtAddressCompFunctions.UNKNOWN;
			actualDwtComp = dwtComp;
			// The first entry whose matches accepts the FUNCTION field wins, so list order settles
			// any overlap. If nothing matches, the result stays UNKNOWN.
			for( final DwtAddressCompFunctions dwtConfig : 
				new DwtAddressCompFunctions[] { 
						DwtAddressCompFunctions.DISABLED,
						DwtAddressCompFunctions.WP_INS_ADD,
						DwtAddressCompFunctions.WP_DATA_ADD_RO,
						DwtAddressCompFunctions.WP_DATA_ADD_WO,
						DwtAddressCompFunctions.WP_DATA_ADD_RW,
						DwtAddressCompFunctions.CMPMATCH_INS_ADD,
						DwtAddressCompFunctions.CMPMATCH_DATA_ADD_RO,
						DwtAddressCompFunctions.CMPMATCH_DATA_ADD_WO,
						DwtAddressCompFunctions.CMPMATCH_DATA_ADD_RW
				} ) {
				if( dwtConfig.matches(dwtFunctionMatch) ) {
					// This matches, choose this one
					tmpConfig = dwtConfig;
					break;
				}
			}
			
			// Disabled, address compare with/without mask
			dwtFuncSelect = tmpConfig;
			break;
		}
		case 1: {
			// Data value match, iterate through possible configurations
			DwtAddressCompFunctions tmpConfig = DwtAddressCompFunctions.UNKNOWN;
			actualDwtComp = dwtComp;
			for( final DwtAddressCompFunctions dwtConfig : 
				new DwtAddressCompFunctions[] {
						DwtAddressCompFunctions.WP_DATA_VALUE_RO,
						DwtAddressCompFunctions.WP_DATA_VALUE_WO,
						DwtAddressCompFunctions.WP_DATA_VALUE_RW,
						DwtAddressCompFunctions.CMPMATCH_DATA_VALUE_RO,
						DwtAddressCompFunctions.CMPMATCH_DATA_VALUE_WO,
						DwtAddressCompFunctions.CMPMATCH_DATA_VALUE_RW
				} ) {
				if( dwtConfig.matches(dwtFunctionMatch) ) {
					// This matches, choose this one
					tmpConfig = dwtConfig;
					
					// Work out what the value should be
					switch( dwtDataSize ) {
					case 0x00: {
						// One byte sizes
						actualDwtComp = dwtComp & 0x00FF;
						break;
					}
					case 0x01: {
						// Half-word size
						actualDwtComp = dwtComp & 0xFFFF;
						break;
					}
					case 0x02: {
						// Full-word size
						break;
					}
					// Reached only after a function matched; when no data function matches, the
					// size is not checked here.
					default: {
						// Invalid size
						throw new IllegalStateException("Invalid data size detected.");
					}
					
					}
					
					break;
				}
			}
			
			
			// Data value match
			dwtFuncSelect = tmpConfig;
			break;
		}
		// Only CYCMATCH is set here. Cycle count compares use the value as read and do not trim
		// it.
		case 2: {
			// Cycle count comparison
			if( DwtAddressCompFunctions.CMPMATCH_CYCLE_COUNTER.matches(dwtFunctionMatch) ) {
				// It is a cycle count compare function
				dwtFuncSelect = DwtAddressCompFunctions.CMPMATCH_CYCLE_COUNTER;
				actualDwtComp = dwtComp;
			} else {
				// Unknown configuration
				dwtFuncSelect = DwtAddressCompFunctions.UNKNOWN;
				actualDwtComp = dwtComp;
			}
			break;
		}
		case 3: {
			// Reserved
			throw new IllegalStateException("Reserved state detected when reading the DWT comparator state");
		}
		default: {
			// Error, should not ever reach here
			throw new IllegalStateException("Unexpected state detected when reading the DWT comparator state - should not reach here!");
		}
		
		}
		
		
		// Check we configured something
		if( DwtAddressCompFunctions.UNKNOWN.equals(dwtFuncSelect) ) {
			// Unknown comparator function, log error
			final String errorMsg = "DWT comparator read: Unhandled function detected "
					+ dwtFunctionMatch + " setting to DISABLED";
			Activator.getDefault().reportError(errorMsg);
			
			// Set the comparator as disabled
			this.init(comparatorID, actualDwtComp, dwtMask, DwtAddressCompFunctions.DISABLED, dwtDataSize, link0, link1);
		} else {
			// Store the configuration
			this.init(comparatorID, actualDwtComp, dwtMask, dwtFuncSelect, dwtDataSize, link0, link1);
		}
	}
	
	/**
	 * Shared by both constructors. The ID is stored before the mask check, so a bad mask throws
	 * with only the ID set.
	 */
	private void init( final int dwtComparatorID, final int dwtComp, final int dwtMask, final DwtAddressCompFunctions dwtFunction, final int dwtDataSize,
			final int link0, final int link1 )
	{
		// Store the ID
		this.setID(dwtComparatorID);
		
		// Compute bitwise-AND mask for setting ADDR values in DWT_COMPn
		if( (dwtMask < 0) || (dwtMask > 31) ) {
			throw new IllegalArgumentException("Number of mask bits must be in the range [0, 31]. Got: " + dwtMask);
		} else {
			this.dwtComp = dwtComp;
			this.dwtMask = dwtMask;
			this.dwtDataSize = dwtDataSize;
			if( this.dwtMask > 31 ) {
				// Don't care about mask
				this.actualMask = 0xFFFFFFFF;
			} else {
				// Work out the actual number of LSBs to mask
				this.actualMask = (1 << this.dwtMask) - 1;
			}
			this.dwtFunction = dwtFunction;
			this.link0 = link0;
			this.link1 = link1;
		}
	}
	
	/**
	 * Rejects IDs outside 1..16 before storing, so later address arithmetic never uses a zero or
	 * negative slot.
	 */
	private void setID( final int dwtComparatorID ) {
		if( (dwtComparatorID < 1) || (dwtComparatorID > 16) ) {
			throw new IllegalArgumentException("Compariator ID must be in the range [1, 16]");
		} else {
			this.dwtComparatorID = dwtComparatorID;
		}
	}
	
	/**
	 * Dispatches on the stored function. DISABLED goes through the address path, so it still
	 * writes FUNCTION, COMP and MASK. UNKNOWN and any other value throw.
	 */
	public void apply( final IRam iram, final int dwtBaseAddress ) throws Exception {
		switch( dwtFunction ) {
		case DISABLED:
		case WP_INS_ADD:
		case WP_DATA_ADD_RO:
		case WP_DATA_ADD_WO:
		case WP_DATA_ADD_RW:
		case CMPMATCH_INS_ADD:
		case CMPMATCH_DATA_ADD_RO:
		case CMPMATCH_DATA_ADD_WO:
		case CMPMATCH_DATA_ADD_RW: {
			this.applyAddressCompWithMask(iram, dwtBaseAddress);
			break;
		}
		case WP_DATA_VALUE_RO:
		case WP_DATA_VALUE_WO:
		case WP_DATA_VALUE_RW:
		case CMPMATCH_DATA_VALUE_RO:
		case CMPMATCH_DATA_VALUE_WO:
		case CMPMATCH_DATA_VALUE_RW: {
			this.applyDataValueMatch(iram, dwtBaseAddress);
			break;
		}
		case CMPMATCH_CYCLE_COUNTER: {
			this.applyCycleCounterMatch(iram, dwtBaseAddress);
			break;
		}
		default: {
			// Error, unknown function
			throw new IllegalStateException("Unknown or unhandled comparator function");
		}
		}
	}
	
	private void applyDataValueMatch( final IRam iram, final int dwtBaseAddress ) throws Exception {
		// Mask out target comparison value to correct size (only low data_size bits are used)
		final int dwtComp_MASKED;
		final int dataSize;
		
		// Save replicated comparison data value to the correct size
		switch ( this.dwtDataSize ) {
		case 0x00: {
			// One byte match - 1 byte in size
			final int one_byte_data = this.dwtComp & 0x00FF;
			// Repeats the byte in all four lanes, so 0xAB becomes 0xABABABAB and the word in COMP
			// holds the same value in every byte position.
			dwtComp_MASKED = (one_byte_data) | (one_byte_data << 8) | (one_byte_data << 16) | (one_byte_data << 24);
			dataSize = 0;
			break;
		}
		case 0x01: {
			// One half-word match - 2 bytes in size
			final int half_word_data = this.dwtComp & 0xFFFF;
			// Repeats the half-word in both halves, so 0xABCD becomes 0xABCDABCD.
			dwtComp_MASKED = half_word_data | (half_word_data << 16);
			dataSize = 1;
			break;
		}
		case 0x02: {
			dwtComp_MASKED = this.dwtComp;
			dataSize = 2;
			break;
		}
		default: {
			// Invalid size
			throw new IllegalStateException("Data size must be 1,2, or 4 for comparing data values");
		}
		}
		
		// Write values to hardware and return
		this.setDwtFunction(iram, dwtBaseAddress, true, false, dwtComp_MASKED, 0, dataSize);
	}
	
	/**
	 * The links are cleared before the ID check, so a rejected call still leaves link0 and link1
	 * at 0.
	 */
	private void applyCycleCounterMatch( final IRam iram, final int dwtBaseAddress ) throws Exception {
		// Can only set cycle count comparisons in the first comparator
		this.link0 = 0;
		this.link1 = 0;
		if( this.dwtComparatorID != 1 ) {
			throw new IllegalStateException("Cycle count comparison only implemented on in first comparator");
		} else {
			// Configure hardware
			this.setDwtFunction(iram, dwtBaseAddress, false, true, this.dwtComp, 0, 0);
			
			// Attempt to also enable the Cycle Counter if not already enabled for this DWT block
			@SuppressWarnings({ "unchecked", "rawtypes" })
			final Register<DWT_CTRL> dwtCtrlRegister = new Register( iram, dwtBaseAddress, DWT_CTRL.class );
			// Runs after FUNCTION, COMP and MASK are written. It sets CYCCNTENA and then checks
			// the field on the register object; any value other than 1 throws.
			dwtCtrlRegister.setValue(DWT_CTRL.CYCCNTENA, 1, iram, dwtBaseAddress);
			if( dwtCtrlRegister.get(DWT_CTRL.CYCCNTENA) != 1 ) {
				// Failed to enable the Cycle Counter
				throw new IllegalStateException("Unable to enable the Cycle Counter for the DWT block");
			}
		}
	}
	
	private void applyAddressCompWithMask( final IRam iram, final int dwtBaseAddress ) throws Exception {
		this.link0 = 0;
		this.link1 = 0;
		// Clears the ignored low bits before writing. For example, 0x20001237 with dwtMask 4
		// writes 0x20001230, and the raw bit count goes to MASK. The stored dwtComp stays
		// unmasked.
		this.setDwtFunction(iram, dwtBaseAddress, false, false, (this.dwtComp & ~this.actualMask), this.dwtMask, 0);
	}
	
	/**
	 * Stages the FUNCTION fields with setValueDelayed, writes them with one setValue call, then
	 * writes COMP and then MASK, all at this comparator's address.
	 */
	private void setDwtFunction( final IRam iram, final int dwtBaseAddress, final boolean dwtDataValueMatch, 
			final boolean dwtCyclCountMatch, final int dwtCompToWrite, final int dwtMaskToWrite, final int dwtSizeToWrite )
					throws Exception 
	{
		// Start new comparator assignment
		final int comparatorBase = dwtBaseAddress + 0x10 * (this.dwtComparatorID - 1);
		final Register<DWT_FUNCTIONn> dwtFunctionRegister = new Register<DWT_FUNCTIONn>(
				iram, comparatorBase, DWT_FUNCTIONn.class);
		
		// Configure DWT_FUNCTIONn bitfields to the correct configuration (not written yet!)
		dwtFunctionRegister.setValueDelayed(DWT_FUNCTIONn.FUNCTION, this.dwtFunction.getFormat());
		dwtFunctionRegister.setValueDelayed(DWT_FUNCTIONn.DATAVMATCH, (dwtDataValueMatch ? 1 : 0));
		dwtFunctionRegister.setValueDelayed(DWT_FUNCTIONn.CYCMATCH, (dwtCyclCountMatch ? 1 : 0));
		dwtFunctionRegister.setValueDelayed(DWT_FUNCTIONn.EMITRANGE, this.dwtFunction.getEmitRange());
		dwtFunctionRegister.setValueDelayed(DWT_FUNCTIONn.DATAVADDR0, this.link0);
		dwtFunctionRegister.setValueDelayed(DWT_FUNCTIONn.DATAVADDR1, this.link1);
		dwtFunctionRegister.setValueDelayed(DWT_FUNCTIONn.DATAVSIZE, dwtSizeToWrite);
		
		// Write the DWT_FUNCTIONn registers now
		dwtFunctionRegister.setValue(iram, comparatorBase);
		
		// Configure COMP and MASK
		(new Register<DWT_COMPn>(dwtCompToWrite, DWT_COMPn.class)).setValue( iram, 
				comparatorBase );
		(new Register<DWT_MASKn>(dwtMaskToWrite, DWT_MASKn.class)).setValue( iram, 
				comparatorBase );
	}
	
	public int getID() {
		return this.dwtComparatorID;
	}
	
	public DwtAddressCompFunctions getFunction() {
		return this.dwtFunction;
	}

	public int getCompValue() {
		return this.dwtComp;
	}
	
	public int getMask() {
		return this.dwtMask;
	}
	
	public int getLink0() {
		return this.link0;
	}
	
	public int getLink1() {
		return this.link1;
	}
	
	/**
	 * Returns the size code, not a byte count: 2 means a word.
	 */
	public int getSize() {
		return this.dwtDataSize;
	}
	
	public void setEnableStart( final boolean enableStart ) {
		this.enableStart = enableStart;
	}
	
	public boolean isEnableStart() {
		return this.enableStart;
	}
	
	public void setEnableStop( final boolean enableStop ) {
		this.enableStop = enableStop;
	}
	
	public boolean isEnableStop() {
		return this.enableStop;
	}
	
	/**
	 * Adds a new child on each call, so saving twice into the same memento gives duplicates that
	 * load will return as separate comparators. The function is stored by enum name.
	 */
	public void save( final IMemento memento ) {
		final IMemento childMemento = memento.createChild(TAG_COMPARATOR);
		childMemento.putInteger(TAG_ID, this.getID());
		childMemento.putInteger(TAG_MATCH_VAL, this.getCompValue());
		childMemento.putInteger(TAG_MASK, this.getMask());
		childMemento.putString(TAG_FUNCTION, this.getFunction().name());
		childMemento.putInteger(TAG_DATA_SIZE, this.getSize());
		childMemento.putInteger(TAG_LINK0, this.getLink0());
		childMemento.putInteger(TAG_LINK1, this.getLink1());
		childMemento.putBoolean(TAG_ENABLE_START, this.enableStart);
		childMemento.putBoolean(TAG_ENABLE_STOP, this.enableStop);
	}
	
	/**
	 * Builds one comparator per child, in the order getChildren returns them; a memento with no
	 * children gives an empty array. An unknown function name makes valueOf throw
	 * IllegalArgumentException, and a bad ID or mask throws from init.
	 */
	public static DwtComparator[] load( final IMemento memento ) throws IOException {
		final IMemento[] configComparators = memento.getChildren(TAG_COMPARATOR);
		final DwtComparator dwtComparators[] = new DwtComparator[ configComparators.length ];
		for( int i = 0; i < configComparators.length; i++ ) {
			// Load settings from memento
			final IMemento configComparator = configComparators[i];
			final int id = MementoHelper.getInt(configComparator, TAG_ID);
			final int matchVal = MementoHelper.getInt(configComparator, TAG_MATCH_VAL);
			final DwtAddressCompFunctions function = DwtAddressCompFunctions.valueOf(configComparator.getString(TAG_FUNCTION));
			final int mask = MementoHelper.getInt(configComparator, TAG_MASK);
			final int dataSize = MementoHelper.getInt(configComparator, TAG_DATA_SIZE);
			final int link0 = MementoHelper.getInt(configComparator, TAG_LINK0);
			final int link1 = MementoHelper.getInt(configComparator, TAG_LINK1);
			// Start/stop trigger enables
			final boolean enableStart = MementoHelper.getBoolean(configComparator, TAG_ENABLE_START);
			final boolean enableStop = MementoHelper.getBoolean(configComparator, TAG_ENABLE_STOP);
			
			// Create the DWT comparator object
			dwtComparators[i] = new DwtComparator(id, matchVal, mask, function, dataSize, link0, link1);
			
			// Fill in the trigger enables
			dwtComparators[i].setEnableStart(enableStart);
			dwtComparators[i].setEnableStop(enableStop);
		}
		
		// Return fully read comparators to caller
		return dwtComparators;
	}
	
}

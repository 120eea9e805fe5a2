package com.fenvavio.etmetb.configure.coresight;

import com.fenvavio.etmetb.capture.IRam;
import com.fenvavio.etmetb.configure.DwtComparator;
import com.fenvavio.etmetb.configure.DwtFeatureCheck;
import com.fenvavio.etmetb.configure.coresight.ManagementRegisters.FreescaleMtbDwtMR;
import com.fenvavio.etmetb.configure.coresight.ManagementRegisters.ManagementRegisters;
import com.fenvavio.etmetb.registers.MTB_DWT.MTBDWT_TBCTRL;
import com.fenvavio.etmetb.registers.Register;

public class MtbDwtCoreSightComponent extends CoreSightComponent
{
	// Registers
	protected Register<MTBDWT_TBCTRL> rTraceBufferControl;
	
	protected DwtFeatureCheck dwtFeatureCheck ;
	
	public MtbDwtCoreSightComponent(int base, IRam target) throws Exception 
	{
		super(base, target);
		// The management registers are checked before any register is built, so a wrong base fails
		// early.
		this.checkManagementRegisters();
		initRegisters();
		dwtFeatureCheck = new DwtFeatureCheck(fMemory, getBaseAddress());
	}
	
	
	private void checkManagementRegisters()
	{
		ManagementRegisters expectedValues = new FreescaleMtbDwtMR();
		ManagementRegisters values = null;
		
		try {
			values = new ManagementRegisters(fMemory, getBaseAddress());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// If the read throws, values stays null, equals fails, and construction is aborted.
		if (!expectedValues.equals(values))
			throw new IllegalStateException("Unable to locate MTB_DWT at " + Integer.toHexString(getBaseAddress()));
	}
	
	
	protected void initRegisters() throws Exception
	{
		rTraceBufferControl = new Register<MTBDWT_TBCTRL>(fMemory, getBaseAddress(), MTBDWT_TBCTRL.class);
	}
	
	public DwtFeatureCheck getDwtFeatureCheck()
	{
		return dwtFeatureCheck;
	}

	/**
	 * Check whether comparator number comparatorId results in a watchpoint match causing
	 * TSTART request to be asserted.
	 * @param comparatorId ID of the comparator
	 * @return true if <code>DWT_TBCTRL.ACOMPn</code> bit is set, false otherwise
	 * @throws Exception 
	 */
	public boolean getComparatorAction(int comparatorId) throws Exception
	{
		return this.getComparatorAction(comparatorId, true);
	}
	
	/**
	 * Check whether comparator number comparatorId results in a watchpoint match causing
	 * TSTART request to be asserted.
	 * @param refresh value of <code>DWT_TBCTRL</code> register will be refresh if true.
	 * @param comparatorId ID of the comparatorId
	 * @return true if <code>DWT_TBCTRL.ACOMPn</code> bit is set, false otherwise
	 * @throws Exception In case it's not possible to read the <code>DWT_TBCTRL</code>
	 * register
	 */
	public boolean getComparatorAction(int comparatorId, boolean refresh) throws Exception
	{
		if (refresh)
			rTraceBufferControl.refresh(fMemory, getBaseAddress());
		// Comparator n maps to bit n; comparator 2 tests 0x4.
		if ((rTraceBufferControl.getValue() & (1 << comparatorId)) == 0)
			return false;
		else
			return true;
	}
	
	/**
	 * Sets whether watchpoints caused by a data access by comparator
	 * comparatorId results in a TSTART request.
	 * @param comparatorId Comparator ID.
	 * @param enable Bit value to write to <code>DWT_TBCTRL.ACOMPn</code> (
	 * 1 enables TSTART asserting, 0 disables it).
	 * @return Value of <code>DWT_TBCTRL.ACOMPn</code> after applying the modification. 
	 * @throws Exception 
	 */
	public boolean setComparatorAction(int comparatorId, boolean enable) throws Exception
	{
		// IDs run from 0 to NUMCOMP - 1, one action bit each.
		if ((comparatorId < 0) || (comparatorId >= rTraceBufferControl.get(MTBDWT_TBCTRL.NUMCOMP)))
			throw new IllegalArgumentException("Comparator ID for action out of range." +
					" Got " + comparatorId + " should be in range 0 - " +
					(rTraceBufferControl.get(MTBDWT_TBCTRL.NUMCOMP) - 1) + ".");

		int dwtTbControl = rTraceBufferControl.getValue();
		if (enable)
		{
			dwtTbControl |= (1 << comparatorId);
			// Only the local copy changes; program() writes it to the target.
			rTraceBufferControl.setValue(dwtTbControl);
		}
		else
		{
			dwtTbControl &= ~(1 << comparatorId);
			rTraceBufferControl.setValue(dwtTbControl);
		}

		// Reads back the local value without refreshing, so it reflects this change.
		return this.getComparatorAction(comparatorId, false);
	}

	
	/**
	 * Program the MTB-DWT with the current configuration. This means "program"
	 * all the configured comparators as well.
	 * @throws Exception 
	 */
	public void program() throws Exception
	{
		// Comparators are numbered from 1 here but action bits from 0, hence i-1.
		for (int i=1; i<=dwtFeatureCheck.getNumComparators(); ++i)
		{
			DwtComparator comp = dwtFeatureCheck.getComp(i);
			if (comp != null)
			{
				comp.apply(fMemory, getBaseAddress());
				this.setComparatorAction(i-1, comp.isEnableStart());
			}
		}
		// TBCTRL is written once, after every action bit is set; comparators that are null keep
		// their local bit.
		rTraceBufferControl.setValue(fMemory, getBaseAddress());
	}
}

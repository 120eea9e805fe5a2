package com.fenvavio.etmetb.configure;

import com.fenvavio.etmetb.capture.IRam;
import com.fenvavio.etmetb.configure.coresight.ManagementRegisters.ManagementRegisters;
import com.fenvavio.etmetb.constants.ARMv7_M_DEBUG_REGIONS;
import com.fenvavio.etmetb.constants.CoreSightComponent;
import com.fenvavio.etmetb.constants.CoreSightID;
import com.fenvavio.etmetb.registers.ROM_TABLE_ENTRY;
import com.fenvavio.etmetb.registers.Register;
import com.fenvavio.etmetb.registers.coresight.COMPONENT_ID0;
import com.fenvavio.etmetb.registers.coresight.COMPONENT_ID1;
import com.fenvavio.etmetb.registers.coresight.COMPONENT_ID2;
import com.fenvavio.etmetb.registers.coresight.COMPONENT_ID3;
import com.fenvavio.etmetb.registers.coresight.LOCKACCESS;
import com.fenvavio.etmetb.registers.coresight.LOCKSTATUS;
import com.fenvavio.etmetb.registers.coresight.PERIPHERAL_ID0;
import com.fenvavio.etmetb.registers.coresight.PERIPHERAL_ID1;
import com.fenvavio.etmetb.registers.coresight.PERIPHERAL_ID2;
import com.fenvavio.etmetb.registers.coresight.PERIPHERAL_ID4;
import com.fenvavio.utils.general.Reporter;

import java.util.HashMap;
import java.util.Map;

public class CoreSightUtil
{
	private CoreSightUtil()
	{
		
	}
	
	/**
	 * This function checks to see if the block implements the lock access/status programmers model. and unlocks it.
	 * @param base The base address of the CoreSight component to be unlocked.
	 * @param ram Access port to write to the target's memory
	 * @return true if the CoreSight component is now unlocked.
	 * @throws Exception
	 */
	public static boolean unlockRegisters(int base, IRam ram) throws Exception
	{
        int unlockMagic = 0xC5ACCE55;
        
        Register<LOCKSTATUS> lockStatus = new Register<LOCKSTATUS>(ram, base, LOCKSTATUS.class);
        
        // A component without the lock model counts as unlocked and gets no write.
        if (lockStatus.get(LOCKSTATUS.EXISTS) == 1)
        {
            Register<LOCKACCESS> lockAccess = new Register<LOCKACCESS>(ram, base, LOCKACCESS.class);
            
            // With eight-bit access the key is taken one byte per write, so all four rotations are
            // sent and the last write holds the key unrotated.
            if (lockStatus.get(LOCKSTATUS.EIGHT_BIT_IMPLEMENTATION) == 1)
            {
                // The lock access code is written once per byte, rotated by one byte each time.
                lockAccess.setValue(LOCKACCESS.ACCESS_32, 0xACCE55C5, ram, base);
                lockAccess.setValue(LOCKACCESS.ACCESS_32, 0xCE55C5AC, ram, base);
                lockAccess.setValue(LOCKACCESS.ACCESS_32, 0x55C5ACCE, ram, base);
                lockAccess.setValue(LOCKACCESS.ACCESS_32, unlockMagic, ram, base);
            }
            else
            {
                lockAccess.setValue(LOCKACCESS.ACCESS_32, unlockMagic, ram, base);
            }
         
            // Reread the lock status bit.
            lockStatus.refresh(ram, base);
            
            // A rejected key gives false rather than an exception; callers decide whether to go
            // on.
            if (lockStatus.get(LOCKSTATUS.LOCKED) == 0)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return true;
        }
	}
	
    /**
     * This function checks to see if the block implements the lock access/status programmers model. and locks it.
     * @param base The base address of the CoreSight component to be locked.
	 * @param ram Access port to write to the target's memory
     * @return true if the CoreSight component is now locked.
     * @throws Exception
     */
    public static boolean lockRegisters(int base, IRam ram) throws Exception
    {
        Register<LOCKSTATUS> lockStatus = new Register<LOCKSTATUS>(ram, base, LOCKSTATUS.class);
        
        if (lockStatus.get(LOCKSTATUS.EXISTS) == 1)
        {
        	// Skipping the write when already locked means repeated calls leave the component
        	// untouched.
        	if (lockStatus.get(LOCKSTATUS.LOCKED) == 1)
        	{
        		// Already locked
        		return true;
        	}
        	
            Register<LOCKACCESS> lockAccess = new Register<LOCKACCESS>(ram, base, LOCKACCESS.class);
            // A value other than the unlock key is written to relock; LOCKED is reread below to
            // confirm it took.
            lockAccess.setValue(LOCKACCESS.ACCESS_32, 0, ram, base);
         
            // Reread the lock status bit.
            lockStatus.refresh(ram, base);
            
            if (lockStatus.get(LOCKSTATUS.LOCKED) == 1)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
        	// As with unlocking, a component with no lock model reports success.
        	return true;
        }
    }

	/**
	 * Dump the ROM Table, e.g. for debugging.
	 * @param ram
	 * @throws Exception 
	 */
	public static void dumpRomTable(IRam ram) throws Exception
	{

		// 960 four-byte entries span offsets 0x000 to 0xEFC (960 × 4 = 0xF00 bytes); a zero entry
		// ends the scan earlier.
		for (int row = 0; row < 960; row++)
		{
			int addressBase = -1;
			Register<ROM_TABLE_ENTRY> romTableEntry = new Register<ROM_TABLE_ENTRY>(ram, ARMv7_M_DEBUG_REGIONS.ROM_TABLE.startAddress() + (4*row), ROM_TABLE_ENTRY.class);
			
			if (romTableEntry.get(ROM_TABLE_ENTRY.ENTRY_PRESENT) == 1 && romTableEntry.get(ROM_TABLE_ENTRY.FORMAT) == 1)
			{
				// get the address offset
				int offset = romTableEntry.get(ROM_TABLE_ENTRY.ADDRESS_OFFSET) << 12;
				
				// The offset field is in 4 KB units: a field value of 3 gives 3 << 12 = 0x3000
				// above the ROM table start.
				addressBase = ARMv7_M_DEBUG_REGIONS.ROM_TABLE.startAddress() + offset;
				Reporter.trace("com.fenvavio.etmetb", String.format("Row %d = 0x%x", row, addressBase));
			}
			else
			{
				Reporter.trace("com.fenvavio.etmetb", String.format("Row %d = not present", row));
			}
			
			// This runs after the present test, so the terminating zero row is traced as not
			// present and then as the last entry.
			if (romTableEntry.getValue() == 0)
			{
				Reporter.trace("com.fenvavio.etmetb", String.format("Row %d = last entry", row));
				break;
			}
		}
		
		// Bit 0 of the word at offset 0xFCC is only traced and does not affect the scan.
		if ((ram.read32(ARMv7_M_DEBUG_REGIONS.ROM_TABLE.startAddress() + 0xFCC) & 0x1) == 1)
		{
			Reporter.trace("com.fenvavio.etmetb", String.format("Resources other than those listed in the ROM table are accessible in the same 32-bit address space"));
		}
	}

	/**
	 * Compares the device/memory specific identifiers in an instance of the
	 * register class against the specific fields in the given CoreSightID. Part of
	 * detection/initialisation.
	 * 
	 * @param ram
	 *            memory access port
	 * @param baseAddress
	 *            base address to read from
	 * @param id
	 *            CoreSight ID instance.
	 * @return true if all the fields match, false otherwise.
	 * @throws Exception
	 */
	public static boolean compareCoreSightIDReg(IRam ram, int baseAddress, CoreSightID id) throws Exception
	{
		// A null id never matches, and no register is read.
		if (id == null)
		{
			return false;
		}
		// Checks stop at the first mismatch, so later ID registers are read only while the earlier
		// ones match.
		Register<COMPONENT_ID0> componentid0 = new Register<COMPONENT_ID0>(ram, baseAddress, COMPONENT_ID0.class);
		if (componentid0.get(COMPONENT_ID0.PREAMBLE) != CoreSightComponent.COMP_ID0.getPreamble())
		{
			return false;
		}
		Register<COMPONENT_ID1> componentid1 = new Register<COMPONENT_ID1>(ram, baseAddress, COMPONENT_ID1.class);
		if (componentid1.get(COMPONENT_ID1.PREAMBLE) != CoreSightComponent.COMP_ID1.getPreamble())
		{
			return false;
		}
		// The component class field identifies the part of the architecture
		// that the module contributes to.
		if (componentid1.get(COMPONENT_ID1.COMPONENT_CLASS) != id.getComponentClass())
		{
			return false;
		}
		Register<COMPONENT_ID2> componentid2 = new Register<COMPONENT_ID2>(ram, baseAddress, COMPONENT_ID2.class);
		if (componentid2.get(COMPONENT_ID2.PREAMBLE) != CoreSightComponent.COMP_ID2.getPreamble())
		{
			return false;
		}
		Register<COMPONENT_ID3> componentid3 = new Register<COMPONENT_ID3>(ram, baseAddress, COMPONENT_ID3.class);
		if (componentid3.get(COMPONENT_ID3.PREAMBLE) != CoreSightComponent.COMP_ID3.getPreamble())
		{
			return false;
		}
		Register<PERIPHERAL_ID0> peripheralid0 = new Register<PERIPHERAL_ID0>(ram, baseAddress, PERIPHERAL_ID0.class);
		Register<PERIPHERAL_ID1> peripheralid1 = new Register<PERIPHERAL_ID1>(ram, baseAddress, PERIPHERAL_ID1.class);
		// Compute part number
		int partNumber = peripheralid0.get(PERIPHERAL_ID0.PART_NUMBER_07) | (peripheralid1.get(PERIPHERAL_ID1.PART_NUMBER_8_11) << 8);
		// The part number is 12 bits across two registers: a low byte of 0x34 with high bits 0x9
		// gives 0x934.
		if (partNumber != id.getPartNumber())
		{
			return false;
		}
		Register<PERIPHERAL_ID2> peripheralid2 = new Register<PERIPHERAL_ID2>(ram, baseAddress, PERIPHERAL_ID2.class);
		// Compute the JEP code
		int jep = peripheralid1.get(PERIPHERAL_ID1.JEP106_ID_CODE_0_3) | (peripheralid2.get(PERIPHERAL_ID2.JEP106_ID_4_6) << 4);
		// The designer code counts only when JEP_USED is set; low bits 0x5 with bits 4-6 of 0x2
		// give 0x25.
		if (peripheralid2.get(PERIPHERAL_ID2.JEP_USED) != 1 || jep != id.getDesignerJep())
		{
			return false;
		}
		Register<PERIPHERAL_ID4> peripheralid4 = new Register<PERIPHERAL_ID4>(ram, baseAddress, PERIPHERAL_ID4.class);
		// The continuation count is compared separately from the 7-bit designer code.
		if (id.getJepContinuation() != peripheralid4.get(PERIPHERAL_ID4.JEP106_CONT))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Read the ROM Table and create the management registers of each present entry.
	 * @param ram
	 * @return the management registers keyed by their base address.
	 * @throws Exception 
	 */
	public static Map<Integer, ManagementRegisters> readRomTable(IRam ram) throws Exception
	{
		// Keyed by base address, so two entries resolving to the same base leave only the later
		// ManagementRegisters.
		HashMap<Integer, ManagementRegisters> map = new HashMap<Integer, ManagementRegisters>();
		// This uses the same 960-entry bound and zero-entry stop as dumpRomTable.
		for (int row = 0; row < 960; row++)
		{
			int addressBase = -1;
			Register<ROM_TABLE_ENTRY> romTableEntry = new Register<ROM_TABLE_ENTRY>(ram, ARMv7_M_DEBUG_REGIONS.ROM_TABLE.startAddress() + (4*row), ROM_TABLE_ENTRY.class);
			
			// Only present entries with the format bit set reach the map; other rows are traced
			// and the scan continues.
			if (romTableEntry.get(ROM_TABLE_ENTRY.ENTRY_PRESENT) == 1 && romTableEntry.get(ROM_TABLE_ENTRY.FORMAT) == 1)
			{
				// get the address offset
				int offset = romTableEntry.get(ROM_TABLE_ENTRY.ADDRESS_OFFSET) << 12;
				
				addressBase = ARMv7_M_DEBUG_REGIONS.ROM_TABLE.startAddress() + offset;
				map.put(addressBase, new ManagementRegisters(ram, addressBase));
				Reporter.trace("com.fenvavio.etmetb", String.format("Row %d = 0x%x", row, addressBase));
			}
			else
			{
				Reporter.trace("com.fenvavio.etmetb", String.format("Row %d = not present", row));
			}
			
			if (romTableEntry.getValue() == 0)
			{
				Reporter.trace("com.fenvavio.etmetb", String.format("Row %d = last entry", row));
				break;
			}
		}
		
		if ((ram.read32(ARMv7_M_DEBUG_REGIONS.ROM_TABLE.startAddress() + 0xFCC) & 0x1) == 1)
		{
			Reporter.trace("com.fenvavio.etmetb", String.format("Resources other than those listed in the ROM table are accessible in the same 32-bit address space"));
		}
		// The map is empty when the first entry is zero or no entry qualifies.
		return map;
	}

}

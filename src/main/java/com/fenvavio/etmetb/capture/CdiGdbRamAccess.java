/*
 * Reads and writes 32-bit target memory for the GdbRamAccess base class through the GDB/MI session
 * of a CDI debug launch. The constructor finds the launch's GDB process and keeps its MI session
 * and command factory. Each access then posts one MI data-read or data-write command on that
 * session. A missing reply is raised as a CDIException, and MI errors are wrapped in
 * MI2CDIException. Read replies arrive as long values, which getData joins into one array.
 */
package com.fenvavio.etmetb.capture;

import com.fenvavio.etmetb.Activator;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.model.ICDebugTarget;
import org.eclipse.cdt.debug.mi.core.GDBProcess;
import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.cdt.debug.mi.core.MISession;
import org.eclipse.cdt.debug.mi.core.cdi.CdiResources;
import org.eclipse.cdt.debug.mi.core.cdi.MI2CDIException;
import org.eclipse.cdt.debug.mi.core.command.CommandFactory;
import org.eclipse.cdt.debug.mi.core.command.MIDataReadMemory;
import org.eclipse.cdt.debug.mi.core.command.MIDataWriteMemory;
import org.eclipse.cdt.debug.mi.core.output.MIDataReadMemoryInfo;
import org.eclipse.cdt.debug.mi.core.output.MIInfo;
import org.eclipse.cdt.debug.mi.core.output.MIMemory;
import org.eclipse.debug.core.ILaunch;

public class CdiGdbRamAccess extends GdbRamAccess {

	MISession miSession;
	CommandFactory commandFactory;

	/**
	 * The target's launch must contain a GDBProcess. Its MI session and command factory are
	 * fetched once here and shared by every later read and write.
	 */
	public CdiGdbRamAccess(ICDebugTarget target) {
		if (target == null) {
			throw new NullPointerException("No debug target to connect to.");
		}
		miSession = getGdbProcess(target.getLaunch()).getTarget().getMISession();
		commandFactory = miSession.getCommandFactory();
	}

	/**
	 * @param launch
	 * @return the first GDB process of the launch, or null if there is none
	 */
	private GDBProcess getGdbProcess(ILaunch launch) {
		// Only the first GDBProcess among the launch's children is used; null is returned when
		// there is none.
		GDBProcess gdb = null;
		Object[] processes = launch.getChildren();
		for (int i = 0; i < processes.length; i++) {
			if (processes[i] instanceof GDBProcess) {
				gdb = (GDBProcess) processes[i];
				break;
			}
		}
		return gdb;
	}

	@Override
	protected void writeMemory(String address, long word) throws Exception {
		// Only the low 32 bits are written, as unsigned hex without leading zeros; for example,
		// word 0x1000000FF gives "0xff".
		String value = "0x" + Integer.toHexString((int) (word & 0xFFFFFFFFL));
		// Writes one 4-byte word at offset 0 from the given address expression.
		MIDataWriteMemory mi = commandFactory.createMIDataWriteMemory(0, address, 0, 4, value);
		try {
			miSession.postCommand(mi);
			MIInfo info = mi.getMIInfo();
			if (info == null) {
				throw new CDIException(CdiResources.getString("cdi.Common.No_answer")); //$NON-NLS-1$
			}
			Activator.getDefault().trace(String.format("Writing %s to %s", value, address));
		} catch (MIException e) {
			throw new MI2CDIException(e);
		}
	}

	@Override
	protected int readMemory(String address) throws Exception {
		// Asks for one row of one 4-byte word, and the first returned value is narrowed to int.
		MIDataReadMemory mi = commandFactory.createMIDataReadMemory(0, address, 0, 4, 1, 1, null);
		try {
			miSession.postCommand(mi);
			MIDataReadMemoryInfo info = mi.getMIDataReadMemoryInfo();
			if (info == null) {
				throw new CDIException(CdiResources.getString("cdi.Common.No_answer")); //$NON-NLS-1$
			}
			return (int) this.getData(info)[0];
		} catch (MIException e) {
			throw new MI2CDIException(e);
		}
	}

	@Override
	protected byte[] readMemory(String address, int length) throws Exception {
		// length counts 4-byte words, requested as that many one-column rows, not a number of
		// bytes.
		MIDataReadMemory mi = commandFactory.createMIDataReadMemory(0, address, 0, 4, length, 1, null);
		try {
			miSession.postCommand(mi);
			MIDataReadMemoryInfo info = mi.getMIDataReadMemoryInfo();
			if (info == null) {
				throw new CDIException(CdiResources.getString("cdi.Common.No_answer")); //$NON-NLS-1$
			}
			return convertArrayLongtoByte(this.getData(info));
		} catch (MIException e) {
			throw new MI2CDIException(e);
		}
	}

	/**
	 * Get the value associated with the MIDataReadMemoryInfo
	 */
	protected long[] getData(MIDataReadMemoryInfo info) {
		// A null info gives an empty array rather than an exception.
		long[] data = new long[0];
		if (info == null) {
			return data;
		}
		MIMemory[] mem = info.getMemories();
		for (int i = 0; i < mem.length; i++) {
			long[] ldata = mem[i].getData();
			// Memory blocks that carry no data are skipped.
			if (ldata == null || ldata.length <= 0) {
				continue;
			}
			for (int j = 0; j < ldata.length; j++) {
				long[] temp = new long[data.length + ldata.length];
				System.arraycopy(data, 0, temp, 0, data.length);
				System.arraycopy(ldata, 0, temp, data.length, ldata.length);
				data = temp;
			}
		}
		return data;
	}
}

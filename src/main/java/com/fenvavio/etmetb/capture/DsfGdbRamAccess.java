/*
 * Reads and writes 32-bit words of target memory by sending GDB MI memory commands through a DSF
 * debug session. The constructor looks up the session's GDB control service and keeps its command
 * factory. Every operation builds an MI read or write command from that factory and queues it on
 * the control service. The inherited blocking methods wrap the command in a Query and wait up to
 * TIMEOUT_SEC, turning each failure into an IOException. The ...Dsf methods queue the command and
 * return at once, reporting through the caller's request monitor.
 */
package com.fenvavio.etmetb.capture;

import com.fenvavio.dsfdebug.dsf.override.CRTCommandFactory;
import com.fenvavio.etmetb.Activator;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataReadMemoryBytesInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataWriteMemoryInfo;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.model.MemoryByte;

public class DsfGdbRamAccess extends GdbRamAccess {
	private IGDBControl fCommandControl;
	private CommandFactory fCommandFactory;
	private IDMContext dmContext;
	private DsfSession session;
	/**
	 * Upper bound, in seconds, that each blocking read or write waits for GDB before it fails with
	 * an IOException.
	 */
	private static final long TIMEOUT_SEC = 60;

	public DsfGdbRamAccess(IDMContext context) {
		dmContext = context;
		session = DsfSession.getSession(dmContext.getSessionId());
		DsfServicesTracker tracker = null;
		// The tracker is needed only to find the control service, so it is disposed straight after
		// the lookup while the service reference stays in fCommandControl.
		tracker = new DsfServicesTracker(Activator.getDefault().getBundle()
				.getBundleContext(), session.getId());
		fCommandControl = tracker.getService(IGDBControl.class);
		if (tracker != null) {
			tracker.dispose();
			tracker = null;
		}
		CommandFactory cf = fCommandControl.getCommandFactory();
		// Only a CRTCommandFactory is accepted. Any other factory makes construction fail, so
		// every built instance holds one.
		if (cf instanceof CRTCommandFactory) {
			fCommandFactory = cf;
		} else {
			throw new IllegalStateException("Unable to access GDB MI");
		}

	}

	@Override
	protected void writeMemory(String address, long value) throws Exception {
		// Keeps the low 32 bits and formats them as unsigned hex, e.g. value -1 gives 0xffffffff
		// and 0x100000010 gives 0x10.
		String val = "0x" + Integer.toHexString((int) (value & (long) 0xFFFFFFFF));

		// Writes one 4-byte word at offset 0 from the given address.
		final ICommand<MIDataWriteMemoryInfo> writeMemCommand = fCommandFactory
				.createMIDataWriteMemory(dmContext, 0, address, 0, 4, val);

		Query<MIDataWriteMemoryInfo> myQuery = new Query<MIDataWriteMemoryInfo>() {
			@Override
			protected void execute(
					final DataRequestMonitor<MIDataWriteMemoryInfo> rm) {
				fCommandControl.queueCommand(writeMemCommand, rm);
			}
		};

		// On the immediate executor the query's execute body runs at once on the calling thread,
		// which then blocks in get until GDB answers or the timeout elapses.
		DsfExecutor exec = ImmediateExecutor.getInstance();
		exec.execute(myQuery);
		MIDataWriteMemoryInfo data = null;
		try {
			data = myQuery.get(TIMEOUT_SEC,
					TimeUnit.SECONDS);
		} catch (InterruptedException e1) {
			throw new IOException(String.format(
					"GDB DSF Unable to write to memory at  %s - thread interupted.",
					address));

		} catch (TimeoutException e1) {
			throw new IOException(String.format(
					"GDB DSF Unable to write to memory at  %s - operation timed out.",
					address));
		} catch (ExecutionException e1) {
			// Both branches throw the same IOException, carrying the ExecutionException's own
			// message rather than its cause's.
			if (e1.getCause() != null) {
				try {
					throw e1.getCause();
				} catch (Throwable e2) {
					throw new IOException(String.format(
							"GDB DSF Unable to write to memory at  %s - there was an error: %s.",
							address, e1.getLocalizedMessage()));
				}
			} else {
				throw new IOException(
						String.format(
								"GDB DSF Unable to write to memory at  %s - there was an error: %s.",
								address, e1.getLocalizedMessage()));
			}
		} catch (CancellationException e1) {
			throw new IOException(
					String.format(
							"GDB DSF Unable to write to memory at  %s - operation cancelled.",
							address));
		}
		// A completed query with no result, or an MI error reply, also becomes an IOException, so
		// the trace below is reached only after a successful write.
		if (data == null) {
			throw new IOException(
					String.format(
							"GDB DSF Unable to write to memory at  %s - null request monitor",
							address));
		} else if (data.isError()) {
			throw new IOException(String.format(
					"GDB DSF Unable to write  %s to memory %s.\n%s", val,
					address, data.getErrorMsg()));
		}
		Activator.getDefault().trace(
				String.format("Writing %s to %s", val, address));
	}

	@Override
	protected int readMemory(String address) throws Exception {
		// Reads one word and assembles its four bytes little-endian, e.g. bytes 78 56 34 12 give
		// 0x12345678.
		byte[] response = readMemory(address, 1);
		return (response[3] & 0xFF) << 24
					| (response[2] & 0xFF) << 16
					| (response[1] & 0xFF) << 8
					| (response[0] & 0xFF) << 0;
	}

	@Override
	protected byte[] readMemory(String address, int words) throws Exception {
		// words counts 32-bit words, so 3 words request 12 bytes.
		int bytes = words * 4;
		final ICommand<MIDataReadMemoryBytesInfo> readMemBytesCommand = fCommandFactory
				.createMIDataReadMemoryBytes(dmContext, address, 0, bytes);

		Query<MIDataReadMemoryBytesInfo> myQuery = new Query<MIDataReadMemoryBytesInfo>() {
			@Override
			protected void execute(
					final DataRequestMonitor<MIDataReadMemoryBytesInfo> rm) {
				fCommandControl.queueCommand(readMemBytesCommand, rm);
			}
		};
		DsfExecutor exec = ImmediateExecutor.getInstance();
		exec.execute(myQuery);
		MIDataReadMemoryBytesInfo data = null;
		try {
			data = myQuery.get(TIMEOUT_SEC,
					TimeUnit.SECONDS);
		} catch (InterruptedException e1) {
			throw new IOException(String.format(
					"GDB DSF Unable to read to memory at  %s - thread interupted.",
					address));

		} catch (TimeoutException e1) {
			throw new IOException(String.format(
					"GDB DSF Unable to read to memory at  %s - operation timed out.",
					address));
		} catch (ExecutionException e1) {
			if (e1.getCause() != null) {
				try {
					throw e1.getCause();
				} catch (Throwable e2) {
					throw new IOException(String.format(
							"GDB DSF Unable to read to memory at  %s - there was an error: %s.",
							address, e1.getLocalizedMessage()));
				}
			} else {
				throw new IOException(
						String.format(
								"GDB DSF Unable to read to memory at  %s - there was an error: %s.",
								address, e1.getLocalizedMessage()));
			}
		} catch (CancellationException e1) {
			throw new IOException(
					String.format(
							"GDB DSF Unable to read to memory at  %s - operation cancelled.",
							address));
		}
		if (data == null) {
			throw new IOException(
					String.format(
							"GDB DSF Unable to read from memory at  %s - null request monitor",
							address));
		} else if (data.isError()) {
			throw new IOException(String.format(
					"GDB DSF Unable to read from memory at  %s\n%s", address,
					data.getErrorMsg()));
		} else {
			MemoryByte[] mem = data.getMIMemoryBlock();
			// A block shorter than requested fails here; a longer one is cut to the requested
			// length by the copy below.
			if (mem.length < (4 * words)) {
				throw new IOException(
						String.format(
								"GDB DSF: Fewer bytes than expected (%d vs %d) when trying to read from memory at  %s",
								mem.length, 4 * words, address));
			}
			byte[] response = new byte[bytes];
			for (int i = 0; i < bytes; i++) {
				response[i] = mem[i].getValue();
			}
			return response;
		}

	}

	/**
	 * Extract context
	 */
    public IDMContext getContext() {
    	return dmContext;
    }

    /**
     * Use DSF
     * @param address
     * @param rm
     */
	public void read32Dsf(final int address, final DataRequestMonitor<Integer> rm) {
		// The inner monitor runs on the session executor with rm as its parent. On success the
		// first four returned bytes are decoded little-endian and passed to rm.
		readMemoryDsf(address, 1, new DataRequestMonitor<MIDataReadMemoryBytesInfo>(session.getExecutor(), rm) {
			@Override
			protected void handleSuccess() {
				MIDataReadMemoryBytesInfo data= getData();

				/*
				 * Grab the data
				 */
				if (data != null) {
					int response = getIntFromMemBytes(data.getMIMemoryBlock(), 0);
					if (rm != null) {
						rm.setData(response);
						rm.done();
					}
				}
		}});
	}

	/**
	 * Read words (each 32 bits) from an address within the target device.
	 * @param address
	 * @param count
	 * @param rm
	 */
	public void readMemoryDsf(final int address, final int count, DataRequestMonitor<MIDataReadMemoryBytesInfo> rm) {
		// Integer.toHexString treats the address as unsigned, so -16 becomes 0xfffffff0.
		String hexAddress = "0x" + Integer.toHexString(address);
		int bytes = count * 4;
		final ICommand<MIDataReadMemoryBytesInfo> command = fCommandFactory
				.createMIDataReadMemoryBytes(dmContext, hexAddress, 0, bytes);
		// Returns without waiting; the reply is delivered to rm once GDB answers.
		fCommandControl.queueCommand(command, rm);
	}

	public static int getIntFromMemBytes(MemoryByte[] mem, int base) {
		int value = 0;
		for (int i = 0; i < 4; ++i) {
			// Byte i lands at bit 8*i, so mem[base..base+3] = 01 02 03 04 yields 0x04030201. mem
			// must hold at least base+4 entries.
			value |= (mem[i + base].getValue() & 0xff) << (i * 8);

		}
		return value;
	}

	public static byte[] getBytesFromMemBytes(MemoryByte[] mem) {
		byte[] bytes = new byte[mem.length];
		for (int i = 0; i < mem.length; ++i) {
			bytes[i] = mem[i].getValue();

		}
		return bytes;
	}

	public DsfExecutor getExecutor() {
		return fCommandControl.getExecutor();
	}

	/**
	 * Write a word (32 bits) to an address within the target device.
	 * @param address
	 * @param value
	 * @param rm
	 */
	public void writeMemoryDsf(final int address, long value, DataRequestMonitor<MIDataWriteMemoryInfo> rm) {
		String hexAddress = "0x" + Integer.toHexString(address);
		// Same low-32-bit truncation as the blocking write, e.g. -1 becomes 0xffffffff.
		String val = "0x" + Integer.toHexString((int) (value & (long) 0xFFFFFFFF));

		final ICommand<MIDataWriteMemoryInfo> command = fCommandFactory
				.createMIDataWriteMemory(dmContext, 0, hexAddress, 0, 4, val);
		fCommandControl.queueCommand(command, rm);

	}

}

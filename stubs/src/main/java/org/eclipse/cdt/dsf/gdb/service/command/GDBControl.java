/*
 * Stand-in for CDT's DSF-GDB command control (GDBControl): runs Debian's gdb-multiarch in MI mode on the
 * program, sends each queued command with a token and completes its request monitor from GDB's result
 * record; GDB's asynchronous records go to the listeners (the stand-in run control).
 */
package org.eclipse.cdt.dsf.gdb.service.command;

import com.fenvavio.dsfdebug.dsf.override.CRTCommandFactory;
import com.fenvavio.etmetb.stubs.StubsActivator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.debug.service.command.ICommandResult;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The GDB process of one session and the MI conversation with it.
 */
public class GDBControl extends AbstractDsfService implements IGDBControl {

	/** Receives GDB's asynchronous records ({@code *running}, {@code *stopped}, {@code =...}) on the session executor. */
	public interface IAsyncRecordListener {
		/**
		 * @param record the record without its token, e.g. {@code *stopped,reason="signal-received",...}
		 */
		void asyncRecord(String record);
	}

	/** A command sent to GDB and the monitor its result completes. */
	private static class Pending<V extends ICommandResult> {
		final ICommand<V> command;
		final DataRequestMonitor<V> rm;

		Pending(ICommand<V> command, DataRequestMonitor<V> rm) {
			this.command = command;
			this.rm = rm;
		}

		void complete(MIOutput output) {
			if ("error".equals(output.getResultClass())) { //$NON-NLS-1$
				rm.setStatus(new Status(IStatus.ERROR, StubsActivator.PLUGIN_ID, output.getErrorMessage()));
			} else {
				rm.setData(command.getResult(output));
			}
			rm.done();
		}
	}

	private final File fProgram;
	private final CommandFactory fCommandFactory = new CRTCommandFactory();
	private final AtomicInteger fNextToken = new AtomicInteger(1);
	private final Map<Integer, Pending<?>> fPending = new ConcurrentHashMap<>();
	private final List<IAsyncRecordListener> fAsyncListeners = new CopyOnWriteArrayList<>();
	private Process fProcess;
	private Writer fWriter;

	/**
	 * @param session the debug session
	 * @param program the ELF GDB debugs
	 */
	public GDBControl(DsfSession session, File program) {
		super(session);
		fProgram = program;
	}

	@Override
	protected BundleContext getBundleContext() {
		return StubsActivator.getContext();
	}

	@Override
	public void initialize(final RequestMonitor rm) {
		super.initialize(new RequestMonitor(getExecutor(), rm) {
			@Override
			protected void handleSuccess() {
				doInitialize(rm);
			}
		});
	}

	private void doInitialize(RequestMonitor rm) {
		// Runs gdb-multiarch from PATH with fixed options, unlike CDT's GDBControl, which starts
		// the GDB binary and init file named in the launch configuration.
		ProcessBuilder pb = new ProcessBuilder("gdb-multiarch", "--interpreter=mi2", "-nx", "-q", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				fProgram.getAbsolutePath());
		pb.directory(fProgram.getAbsoluteFile().getParentFile());
		pb.redirectErrorStream(true);
		try {
			fProcess = pb.start();
		} catch (IOException e) {
			rm.setStatus(new Status(IStatus.ERROR, StubsActivator.PLUGIN_ID, "Cannot start gdb-multiarch: " + e.getMessage(), e));
			rm.done();
			return;
		}
		fWriter = new OutputStreamWriter(fProcess.getOutputStream(), StandardCharsets.UTF_8);
		Thread reader = new Thread(() -> readOutput(
				new BufferedReader(new InputStreamReader(fProcess.getInputStream(), StandardCharsets.UTF_8))),
				"GDB MI reader " + getSession().getId()); //$NON-NLS-1$
		reader.setDaemon(true);
		reader.start();
		register(new String[] { IGDBControl.class.getName(), GDBControl.class.getName() },
				new Hashtable<String, String>());
		rm.done();
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		Process process = fProcess;
		if (process != null && process.isAlive()) {
			try {
				synchronized (this) {
					fWriter.write("-gdb-exit\n"); //$NON-NLS-1$
					fWriter.flush();
				}
				if (!process.waitFor(2, TimeUnit.SECONDS)) {
					process.destroyForcibly();
				}
			} catch (IOException e) {
				process.destroyForcibly();
			} catch (InterruptedException e) {
				process.destroyForcibly();
				Thread.currentThread().interrupt();
			}
		}
		super.shutdown(rm);
	}

	@Override
	public CommandFactory getCommandFactory() {
		return fCommandFactory;
	}

	/** Adds a listener for GDB's asynchronous records. */
	public void addAsyncRecordListener(IAsyncRecordListener listener) {
		fAsyncListeners.add(listener);
	}

	/** Removes a listener added with {@link #addAsyncRecordListener}. */
	public void removeAsyncRecordListener(IAsyncRecordListener listener) {
		fAsyncListeners.remove(listener);
	}

	/**
	 * Sends the command to GDB; the monitor completes on the session executor with the command's
	 * result, or fails with GDB's message.
	 */
	@Override
	public <V extends ICommandResult> ICommand<V> queueCommand(ICommand<V> command, DataRequestMonitor<V> rm) {
		int token = fNextToken.getAndIncrement();
		fPending.put(token, new Pending<>(command, rm));
		try {
			synchronized (this) {
				if (fWriter == null) {
					throw new IOException("GDB is not running"); //$NON-NLS-1$
				}
				fWriter.write(token + command.constructCommand() + "\n"); //$NON-NLS-1$
				fWriter.flush();
			}
		} catch (IOException e) {
			if (fPending.remove(token) != null) {
				post(() -> {
					rm.setStatus(new Status(IStatus.ERROR, StubsActivator.PLUGIN_ID, "GDB is not running")); //$NON-NLS-1$
					rm.done();
				});
			}
		}
		return command;
	}

	/** True while the GDB process runs. */
	public boolean isGdbAlive() {
		return fProcess != null && fProcess.isAlive();
	}

	/** The reader thread: one MI output record per line. */
	private void readOutput(BufferedReader in) {
		List<String> console = new ArrayList<>();
		try {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("~\"")) { //$NON-NLS-1$
					console.add(MIOutput.decodeCString(line.substring(1)));
					continue;
				}
				int i = 0;
				while (i < line.length() && Character.isDigit(line.charAt(i))) {
					i++;
				}
				if (i == line.length()) {
					continue;
				}
				final String record = line.substring(i);
				// Target ('@'), log ('&') and status ('+') records match none of the kinds below
				// and are dropped here, while CDT passes such out-of-band records on to its event
				// listeners.
				char kind = record.charAt(0);
				if (kind == '^') {
					final List<String> lines = console;
					console = new ArrayList<>();
					if (i == 0) {
						continue;
					}
					final Pending<?> pending = fPending.remove(Integer.parseInt(line.substring(0, i)));
					if (pending != null) {
						post(() -> pending.complete(MIOutput.parse(record, lines)));
					}
				} else if (kind == '*' || kind == '=') {
					post(() -> {
						for (IAsyncRecordListener l : fAsyncListeners) {
							l.asyncRecord(record);
						}
					});
				}
			}
		} catch (IOException e) {
			// the stream closed: GDB is gone
		}
		for (Integer token : fPending.keySet()) {
			final Pending<?> pending = fPending.remove(token);
			if (pending != null) {
				post(() -> {
					pending.rm.setStatus(new Status(IStatus.ERROR, StubsActivator.PLUGIN_ID, "GDB exited")); //$NON-NLS-1$
					pending.rm.done();
				});
			}
		}
	}

	/** Runs the task on the session executor unless the session is over. */
	private void post(Runnable task) {
		try {
			getExecutor().execute(task);
		} catch (RejectedExecutionException e) {
			// the session has ended
		}
	}
}

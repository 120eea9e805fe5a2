/*
 * Stand-in for CDT's DSF-GDB launch delegate and the maker's debugger framework around it: starts the device
 * stand-in, the DsfSession with GDB (gdb-multiarch) connected to the device, the session's services and the
 * services contributed through the extension point com.fenvavio.etmetb.stubs.serviceFactories.
 */
package com.fenvavio.etmetb.stubs.launch;

import com.fenvavio.dsfdebug.dsf.services.ICRTDsfService;
import com.fenvavio.dsfdebug.dsf.services.ICRTServiceFactory;
import com.fenvavio.etmetb.stubs.StubsActivator;
import com.fenvavio.etmetb.stubs.device.Device;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DefaultDsfExecutor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.service.GDBRunControl;
import org.eclipse.cdt.dsf.gdb.service.command.GDBControl;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;

/**
 * Launches a "Trace Target (GDB)" configuration.
 */
public class TraceLaunchDelegate extends LaunchConfigurationDelegate {

	/** The configuration's project (CDT's attribute). */
	public static final String ATTR_PROJECT_NAME = ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME;
	/** The configuration's program, relative to the project or absolute (CDT's attribute). */
	public static final String ATTR_PROGRAM_NAME = "org.eclipse.cdt.launch.PROGRAM_NAME"; //$NON-NLS-1$
	/** The project settings node with what the target database knows of the board. */
	public static final String TARGET_NODE = "com.fenvavio.etmetb.target"; //$NON-NLS-1$
	/** The extension point of the service factories. */
	public static final String SERVICE_FACTORIES = StubsActivator.PLUGIN_ID + ".serviceFactories"; //$NON-NLS-1$

	private static final long TIMEOUT_SEC = 60;

	@Override
	public ILaunch getLaunch(ILaunchConfiguration configuration, String mode) {
		// No source locator is passed, so the launch has no source lookup. CDT's GDB launch
		// delegate gives its launch a source lookup director.
		return new GdbLaunch(configuration, mode, null);
	}

	@Override
	public boolean buildForLaunch(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor) {
		return false;
	}

	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {
		GdbLaunch gdbLaunch = (GdbLaunch) launch;
		String projectName = configuration.getAttribute(ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		if (!project.exists()) {
			throw error("No project " + projectName, null);
		}
		String programName = configuration.getAttribute(ATTR_PROGRAM_NAME, ""); //$NON-NLS-1$
		File program = new File(programName);
		if (!program.isAbsolute()) {
			program = project.getLocation().append(programName).toFile();
		}
		if (!program.isFile()) {
			throw error("No program " + program, null);
		}
		IEclipsePreferences target = new ProjectScope(project).getNode(TARGET_NODE);
		String layout = target.get("layout", "GENERIC_M3"); //$NON-NLS-1$ //$NON-NLS-2$
		String trace = target.get("traceFile", ""); //$NON-NLS-1$ //$NON-NLS-2$
		File traceFile = trace.isEmpty() ? null : project.getLocation().append(trace).toFile();

		Device device;
		try {
			device = Device.start(layout, traceFile);
		} catch (IOException e) {
			throw error("Cannot start the device " + layout + ": " + e.getMessage(), e);
		}
		DsfExecutor executor = new DefaultDsfExecutor("Trace Target (GDB)"); //$NON-NLS-1$
		DsfSession session = DsfSession.startSession(executor, StubsActivator.PLUGIN_ID);
		GDBControl control = new GDBControl(session, program);
		GDBRunControl runControl = new GDBRunControl(session, control);
		gdbLaunch.setSession(session, runControl.getExecutionContext());
		session.registerModelAdapter(ILaunch.class, gdbLaunch);
		TraceDebugTarget debugTarget = new TraceDebugTarget(gdbLaunch, session, device, control, runControl,
				program.getName() + " at 127.0.0.1:" + device.getPort()); //$NON-NLS-1$
		try {
			// A short fixed list of MI commands stands in for CDT's launch sequences, which take
			// many more steps from the configuration. Run control must be ready before the
			// commands go out, and the contributed services start before GDB connects to the
			// device.
			await(executor, rm -> control.initialize(rm), "Cannot start GDB"); //$NON-NLS-1$
			await(executor, rm -> runControl.initialize(rm), "Cannot start the run control"); //$NON-NLS-1$
			command(control, runControl, "-gdb-set mi-async on"); //$NON-NLS-1$
			command(control, runControl, "-gdb-set confirm off"); //$NON-NLS-1$
			createServices(configuration, gdbLaunch, session, control, debugTarget);
			command(control, runControl, "-target-select remote 127.0.0.1:" + device.getPort()); //$NON-NLS-1$
			command(control, runControl, "-target-download"); //$NON-NLS-1$
		} catch (CoreException e) {
			debugTarget.shutdownSession();
			throw e;
		}
		gdbLaunch.addDebugTarget(debugTarget);
		executor.execute(debugTarget::started);
	}

	/**
	 * As the debugger framework does: every contributed factory's service, created with (session,
	 * configuration, launch, command factory, GDB control) and initialized.
	 */
	private static void createServices(ILaunchConfiguration configuration, GdbLaunch launch, DsfSession session,
			GDBControl control, TraceDebugTarget debugTarget) throws CoreException {
		for (IConfigurationElement element : Platform.getExtensionRegistry()
				.getConfigurationElementsFor(SERVICE_FACTORIES)) {
			if (!"factory".equals(element.getName())) { //$NON-NLS-1$
				continue;
			}
			ICRTServiceFactory factory = (ICRTServiceFactory) element.createExecutableExtension("class"); //$NON-NLS-1$
			ICRTDsfService[] service = new ICRTDsfService[1];
			try {
				await(session.getExecutor(), rm -> {
					service[0] = factory.createService(session, configuration, launch, control.getCommandFactory(),
							control);
					if (service[0] != null) {
						service[0].initialize(rm);
					} else {
						rm.done();
					}
				}, "Cannot start the service of " + element.getAttribute("class")); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (CoreException e) {
				TraceDebugTarget.log(e.getStatus());
				continue;
			}
			if (service[0] != null) {
				debugTarget.addService(service[0]);
			}
		}
	}

	/** Sends an MI command of the launch sequence and waits for its result. */
	private static void command(GDBControl control, GDBRunControl runControl, String text) throws CoreException {
		await(control.getExecutor(), rm -> control.queueCommand(
				new MICommand<MIInfo>(runControl.getExecutionContext(), text), new DataRequestMonitor<MIInfo>(control.getExecutor(), rm)),
				text);
	}

	/** Runs the operation on the executor and waits until its monitor completes; a failure becomes a CoreException. */
	private static void await(DsfExecutor executor, Consumer<RequestMonitor> operation, String what)
			throws CoreException {
		CompletableFuture<IStatus> result = new CompletableFuture<>();
		executor.execute(() -> {
			try {
				operation.accept(new RequestMonitor(executor, null) {
					@Override
					protected void handleCompleted() {
						result.complete(getStatus());
					}
				});
			} catch (RuntimeException e) {
				result.completeExceptionally(e);
			}
		});
		IStatus status;
		try {
			status = result.get(TIMEOUT_SEC, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			throw error(what + ": " + e.getCause(), e.getCause()); //$NON-NLS-1$
		} catch (TimeoutException e) {
			throw error(what + ": no answer", e); //$NON-NLS-1$
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw error(what + ": interrupted", e); //$NON-NLS-1$
		}
		if (!status.isOK()) {
			throw error(what + ": " + status.getMessage(), status.getException()); //$NON-NLS-1$
		}
	}

	private static CoreException error(String message, Throwable cause) {
		return new CoreException(new Status(IStatus.ERROR, StubsActivator.PLUGIN_ID, message, cause));
	}
}

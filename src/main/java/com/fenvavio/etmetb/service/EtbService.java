/*
 * Runs as a DSF service in a GDB debug session and reacts to run-control events for trace buffer
 * handling. initialize first completes the base service; then doInitialize builds the project
 * details from the session's project and registers both the service and its event listener. A
 * suspend event marks the target as programmable. On the two M0+ targets it also records the
 * execution context and schedules a background job that hands the halt to the MTB component.
 * Resume and exit events clear the flag. restartTarget and suspendTarget act on the recorded
 * context through the run control found at construction.
 */
package com.fenvavio.etmetb.service;

import com.fenvavio.dsfdebug.dsf.services.ICRTDsfService;
import com.fenvavio.etmetb.Activator;
import com.fenvavio.etmetb.configure.Features;
import com.fenvavio.etmetb.configure.coresight.MtbCoreSightComponent;
import com.fenvavio.etmetb.constants.targets.Target;
import com.fenvavio.etmetb.manager.EtbProjectDetails;
import com.fenvavio.etmetb.util.EtbDsfHelper;
import com.fenvavio.utils.general.Reporter;

import java.util.Hashtable;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExitedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IResumedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IStartedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl.ISuspendedDMEvent;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.osgi.framework.BundleContext;

@SuppressWarnings("restriction")
public class EtbService extends AbstractDsfService implements ICRTDsfService {

	// ETM Project Details.
	private EtbProjectDetails fEtbDetails;
	/**
	 * Set in the constructor and read in doInitialize to list the launch's debug targets.
	 */
	GdbLaunch fGdbLaunch;
	/**
	 * Looked up once at construction. If no run-control service is found it stays null, and
	 * restartTarget and suspendTarget then fail their request.
	 */
	IRunControl fRunControl;
	/**
	 * Filled on first use by getMemoryBlockRetrieval and reused after that.
	 */
	IMemoryBlockRetrieval fMemoryBlockRetrieval;
	/**
	 * Written only by handleMTBHalt. It holds the context of the latest halt on an M0+ target, or
	 * null before any such halt.
	 */
	protected IExecutionDMContext fExecutionDMContext;

	/**
	 * False at start; set true on suspend and set false on resume or exit.
	 */
	private boolean isProgrammable;

	public EtbService(DsfSession session, GdbLaunch launch) {
		super(session);
		// The details stay null until doInitialize finds the session's project, so every reader
		// checks for null.
		setEtbDetails(null);

		fGdbLaunch = launch;
		BundleContext bundleContext
				= Activator.getDefault().getBundle().getBundleContext();
		DsfServicesTracker tracker
		    = new DsfServicesTracker(bundleContext, session.getId());
		if (tracker != null) {
		    fRunControl = tracker.getService(IRunControl.class);
		    tracker.dispose();
		}
	}

	protected BundleContext getBundleContext() {
		return Activator.getDefault().getBundle().getBundleContext();
	}

	@Override
	public void initialize(final RequestMonitor requestMonitor) {
		// The wrapper's handleSuccess runs only if base initialization succeeds; on failure
		// doInitialize is skipped.
		super.initialize(new RequestMonitor(getExecutor(), requestMonitor) {
			@Override
			protected void handleSuccess() {
				// doInitialize must call done on the original monitor on every path, both the
				// error path and the success path.
				doInitialize(requestMonitor);
			}
		});
	}

	private void doInitialize(RequestMonitor requestMonitor) {

		// any per-session initialization goes here
		IProject project = EtbDsfHelper.getProjectFromSession(getSession());
		if (project == null) {
			// Initialization cannot continue without a project, because the project details are
			// built from it, so the request fails.
			requestMonitor.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Must be able to get the project associated with the session."));
			requestMonitor.done();
			return;
		}

		// Set before the event listener is registered, so handlers that run afterwards find
		// non-null details.
		setEtbDetails(new EtbProjectDetails(project));

		// Get the Debug Targets.
		IDebugTarget[] targets = fGdbLaunch.getDebugTargets();

		// An empty target list is not an error; it is only traced.
		if (targets.length == 0) {
			Reporter.trace("com.fenvavio.etmetb", "No debug targets (yet)");
		} else {
			for (IDebugTarget t : targets) {
				Reporter.trace("com.fenvavio.etmetb", "Debug target: " + t);
			}
		}
		// Register ourselves as a service event listener.
		getSession().addServiceEventListener(this, null);
		// Register ourself as a service.
		register(new String[] { EtbService.class.getName() },
				new Hashtable<String, String>());
		// Fetches and caches the memory block retrieval now; the returned value is not needed
		// here.
		getMemoryBlockRetrieval();
		// Reports success only after the listener and the service registration are in place.
		requestMonitor.done();
	}

	@Override
	public void shutdown(final RequestMonitor requestMonitor) {
		// Both checks are needed because shutdown can run when doInitialize never set the details
		// or a profile.
		if (getEtbDetails() != null && getEtbDetails().getProfile() != null) {
			getEtbDetails().getProfile().hideMarkers();
		}

		// Removes the listener added in doInitialize before the base shutdown completes the
		// request.
		getSession().removeServiceEventListener(this);
		super.shutdown(requestMonitor);
	}

	/**
	 * Called when the process is resumed.
	 *
	 * @param e
	 *            - target resumption event
	 */
	@DsfServiceEventHandler
	public void eventDispatched(final IResumedDMEvent e) {
		Reporter.trace("com.fenvavio.etmetb", "Resume event dispatched (detected in EtbService): " + e);
		// A running target is not programmable.
		setProgrammable(false);
	}

	/**
	 * Called when the process is halted.
	 *
	 * @param e
	 *            - target halt event
	 */
	@DsfServiceEventHandler
	public void eventDispatched(final ISuspendedDMEvent e) {
		Reporter.trace("com.fenvavio.etmetb", "Suspend event dispatched (detected in EtbService): " + e);
		// Set before the halt handling starts, so the flag is already true when the scheduled job
		// runs.
		setProgrammable(true);

		handleMTBHalt(e.getDMContext());

	}

	private IMemoryBlockRetrieval getMemoryBlockRetrieval() {
		// Looked up lazily. If the service is not found the field stays null and the next call
		// tries again.
		if (fMemoryBlockRetrieval == null) {
			DsfServicesTracker tracker = new DsfServicesTracker(
					Activator.getDefault().getBundle().getBundleContext(), getSession().getId());

			fMemoryBlockRetrieval = tracker.getService(IMemoryBlockRetrieval.class);
			// The tracker is needed only for the lookup, so it is disposed at once.
			tracker.dispose();
		}
		return fMemoryBlockRetrieval;
	}

	protected void handleMTBHalt(IExecutionDMContext dmcontext) {
		// Acts only when details and features exist and the target is FREESCALE_M0_PLUS or
		// NXP_M0_PLUS. Other targets get no recorded context and no job.
		if (fEtbDetails != null && fEtbDetails.getFeatures() != null &&
		    (fEtbDetails.getFeatures().getTarget() == Target.FREESCALE_M0_PLUS
		         || fEtbDetails.getFeatures().getTarget() == Target.NXP_M0_PLUS)) {
			// This context is what restartTarget and suspendTarget act on, so both fail their request
			// until a halt on an M0+ target.
			fExecutionDMContext = dmcontext;
			// Marks the job as user-initiated, so the platform shows its progress to the user.
			fCheckMtbHalt.setUser(true);
			// One Job object serves every halt. Scheduling it while it already waits has no
			// effect; scheduling it while it runs makes it run again after it finishes.
			fCheckMtbHalt.schedule();
		}
	}

    protected void handleMTBResume() {
    	// Unlike handleMTBHalt, this checks only FREESCALE_M0_PLUS, not NXP_M0_PLUS.
    	if (fEtbDetails != null && fEtbDetails.getFeatures() != null
            && fEtbDetails.getFeatures().getTarget() == Target.FREESCALE_M0_PLUS) {
            final MtbCoreSightComponent mtbComp = fEtbDetails.getFeatures().getMtbCoreSightComponent();
            if (mtbComp != null && mtbComp.isUsed()) {
                try {
                	// Passes no progress monitor; any exception is traced and not rethrown.
                	mtbComp.processHaltResume(null);
				} catch (Exception e) {
					Reporter.trace("com.fenvavio.etmetb", e);
				}
            }
        }
    }

	/**
	 * Background job run after an M0+ halt. It reads fEtbDetails without a check, relying on
	 * handleMTBHalt scheduling it only when the details are non-null.
	 */
	private Job fCheckMtbHalt = new Job("MTB Auto Halt - downloading buffer") {
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try {
				Features etmFeatures = fEtbDetails.getFeatures();
				// Without features there is no MTB component to ask, so the job ends with OK.
				if (etmFeatures == null) {
					return Status.OK_STATUS;
				}

				final MtbCoreSightComponent mtbComp = etmFeatures.getMtbCoreSightComponent();
				if (mtbComp != null && mtbComp.isUsed()) {
					try {
						// Passes the job's monitor and this service to the component, giving it
						// access to public methods such as restartTarget and suspendTarget.
						mtbComp.processHalt(monitor, EtbService.this);
					} catch (Exception e) {
						Reporter.trace("com.fenvavio.etmetb", e);
					}
				}
			} catch (Exception e) {
				// ignore
			}
			// Returns OK even after an exception; failures show up only in the trace.
			return Status.OK_STATUS;
		}
	};

	/**
	 * Called when the process is started.
	 *
	 * @param e
	 *            - target started event
	 */
	@DsfServiceEventHandler
	public void eventDispatched(final IStartedDMEvent e) {
		// Only traced; a start event does not change the programmable flag.
		Reporter.trace("com.fenvavio.etmetb", "Started event dispatched (detected in EtbService): " + e);
	}

	/**
	 * Called when the process is terminated.
	 *
	 * @param e
	 *            - target exit event
	 */
	@DsfServiceEventHandler
	public void eventDispatched(final IExitedDMEvent e) {
		Reporter.trace("com.fenvavio.etmetb", "Exited event dispatched (detected in EtbService): " + e);
		setProgrammable(false);
		// Runs after the flag is cleared and may switch continuous mode off.
		processCtsOnExit();
	}

	private void processCtsOnExit() {
		// Nothing to update if initialization never set the details.
		if (fEtbDetails == null) {
			return;
		}
		if (fEtbDetails.getState() != null && fEtbDetails.getState().getContinuous()
				&& fEtbDetails.getFeatures() != null) {
			// Continuous mode is switched off only for M0+ targets. On other targets, or while no
			// features are known, it stays set after exit.
			switch (fEtbDetails.getFeatures().getTarget()) {
				case FREESCALE_M0_PLUS:
				case NXP_M0_PLUS:
					// Continuous mode is turned off on M0+ targets when the process exits.
					fEtbDetails.getState().setContinuous(false);
					break;
				default:
					break;
			}
		}
	}

	public boolean isProgrammable() {
		return isProgrammable;
	}

	public void setProgrammable(boolean isProgrammable) {
		this.isProgrammable = isProgrammable;
	}

	public EtbProjectDetails getEtbDetails() {
		return fEtbDetails;
	}

	/**
	 * Private, so only the constructor and doInitialize replace the details.
	 */
	private void setEtbDetails(EtbProjectDetails mEtbProjectDetails) {
		this.fEtbDetails = mEtbProjectDetails;
	}

	/**
	 * Resumes the context recorded at the last M0+ halt, and the run control completes rm. If
	 * there is no context or no run control, rm gets an error status and is completed here.
	 */
	public void restartTarget(RequestMonitor rm) {
		if (fRunControl != null && fExecutionDMContext != null) {
			fRunControl.resume(fExecutionDMContext, rm);
		} else {
			rm.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "No recorded execution context or run control to resume"));
			rm.done();
		}
	}

	/**
	 * Has the same preconditions as restartTarget but suspends the recorded context instead of
	 * resuming it.
	 */
	public void suspendTarget(RequestMonitor rm) {
		if (fRunControl != null && fExecutionDMContext != null) {
			fRunControl.suspend(fExecutionDMContext, rm);
		} else {
			rm.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "No recorded execution context or run control to suspend"));
			rm.done();
		}
	}

}

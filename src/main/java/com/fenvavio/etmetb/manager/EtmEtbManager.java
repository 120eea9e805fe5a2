/*
 * Keeps a single workspace-wide manager that tracks which project the instruction trace tools
 * focus on. It holds a name-sorted list of all workspace projects and an EtbProjectDetails per
 * project, created only when that project first becomes current. resourceChanged keeps both maps
 * and the current project in step with added, deleted, moved or renamed projects. DSF run-control
 * events are filtered against the session id stored in the current project's details and become
 * ACTIVE_SESSION and TARGET_PROGRAMMABLE notifications. A new launch makes its project current on
 * the display thread, which then binds any matching session.
 */
package com.fenvavio.etmetb.manager;

import com.fenvavio.debugcommon.utils.CRTDebugUtils;
import com.fenvavio.etmetb.Activator;
import com.fenvavio.etmetb.message.EtbMessage;
import com.fenvavio.etmetb.util.EtbDsfHelper;
import com.fenvavio.utils.general.Reporter;

import java.util.Arrays;
import java.util.Map;
import java.util.Observable;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.gdb.launching.LaunchUtils;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchesListener2;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.IEvaluationService;

/**
 * Tracks the current Instruction Trace project, maintaining objects for each project containing the
 * ETB / ETM decompressed data and features.  
 * It is also a resource listener to update project objects in case the currently selected trace project 
 * is deleted or renamed, and follows debug sessions and launches to know whether the target is programmable.
 *   
 */

public class EtmEtbManager extends Observable implements IResourceChangeListener,ILaunchesListener2{
	
/**
 * Kinds sent to observers inside EtbMessage: CURRENT_PROJECT_CHANGED from setCurrentProject,
 * PROJECT_LIST_CHANGED from refreshProjects, ACTIVE_SESSION from setActiveSession and
 * TARGET_PROGRAMMABLE from setTargetProgrammable.
 */
public	enum ManagerMessages {
		CURRENT_PROJECT_CHANGED,
		PROJECT_LIST_CHANGED, 
		ACTIVE_SESSION,
		TARGET_PROGRAMMABLE;
		
	}	
	
	/**
	 * Built eagerly when the class loads, so the constructor's PROJECT_LIST_CHANGED goes out
	 * before any observer can be added; observers must call getProjects for the initial list.
	 */
	private static EtmEtbManager INSTANCE = new EtmEtbManager(); // Observers watch this object
	private IProject currentProject = null; // current project
	/**
	 * Concurrent maps because DSF event handlers read them off the UI thread while the UI thread
	 * changes them; the skip-list map iterates project names in case-sensitive String order.
	 */
	private Map<IProject, EtbProjectDetails> fProjects =new ConcurrentHashMap<IProject, EtbProjectDetails>();
	private SortedMap<String,IProject> fProjectList = new ConcurrentSkipListMap<String, IProject>();
	
	/**
	 * Null until first set, so the first call of either setter always notifies, even with false.
	 */
	private Boolean activeSession;
	private Boolean targetProgrammable;
	
	/** Defines a marker type for trigger placement */
	public static final String TRIGGER_MARKER_TYPE = "com.etmetb.marker.trigger.type";
	
	/**
	 * Projects are loaded first; the checkExistingSessions call inside initSessionListening then
	 * does nothing, since no project is current yet.
	 */
	private EtmEtbManager() {	
		initProjects();
		initSessionListening();
	}

	private void initSessionListening() {
		// Each session started later registers this object, so its @DsfServiceEventHandler methods
		// receive that session's run-control events.
		DsfSession.addSessionStartedListener(new DsfSession.SessionStartedListener() {
			@Override
			public void sessionStarted(DsfSession session) {
				session.addServiceEventListener(EtmEtbManager.this, null);
			}
		});
		DsfSession.addSessionEndedListener(new DsfSession.SessionEndedListener() {
			@Override
			public void sessionEnded(DsfSession session) {
				session.removeServiceEventListener(EtmEtbManager.this);
			}
		});
		// Also catch any existing sessions
		for (DsfSession session : DsfSession.getActiveSessions()) {
			session.addServiceEventListener(this, null);
		}
		checkExistingSessions();
	}

	/**
	 * Look at active sessions to find one matching current prject
	 */
	private void checkExistingSessions() {
		// Loop through active debug sessions looking for any that match this project
		for (DsfSession session : DsfSession.getActiveSessions()) {
			matchSessionToCurrentProject(session.getId());
		}
		
	}

	public static EtmEtbManager getInstance() {
		return INSTANCE;
	}
	
	private void initProjects() {
		IProject[] allProjects = ResourcesPlugin.getWorkspace().getRoot().getProjects();

		// Cleared first so a rebuild holds no names of projects that are gone.
		fProjectList.clear();
		for (IProject project: allProjects) {
			fProjectList.put(project.getName(),project);
		}
		refreshProjects();
	}
	
	private void refreshProjects() {
		setChanged();
		notifyObservers(new EtbMessage(ManagerMessages.PROJECT_LIST_CHANGED, fProjectList));
	}
	
	public SortedMap<String, IProject> getProjects() {
		return fProjectList;
	}
	
	public IProject getCurrentProject() {
		return currentProject;
	}
	
	/**
	 * Null when no project is current.
	 */
	public EtbProjectDetails getCurrentDetails() {
		if (currentProject == null)
			return null;
		return fProjects.get(currentProject);
	}
	
	/**
	 * The name must match exactly; an unknown name is only traced and the current project stays as
	 * it was.
	 */
	public void setCurrentProjectByName(String name) {
		IProject project = fProjectList.get(name);
		
		if (project == null) {
			Reporter.trace("com.fenvavio.etmetb", "Name of project not found: " + name);
			return;
		}
		setCurrentProject(project);
		
	}
	/**
	 * Must run on the display thread. Setting null clears the project and returns before observers
	 * are told. Setting the same project again skips the flag reset but still re-matches sessions
	 * and notifies.
	 */
	public void setCurrentProject(IProject project) {
		assert(Display.getDefault().getThread().getId() == Thread.currentThread().getId());
		if (project != this.currentProject) {
			// The flags describe the session bound to the previous project; the new one starts
			// without one until a session of its own is matched below or starts.
			setActiveSession(false);
			setTargetProgrammable(false);
		}
		this.currentProject = project;
		if (project == null) {
			Reporter.trace("com.fenvavio.etmetb", "Current Instruction Trace project set to none (null) ");
			return;
		}
		Reporter.trace("com.fenvavio.etmetb", "Current Instruction Trace project set to " + this.currentProject.getName());
		// Details are created lazily; their constructor restores the settings saved for that
		// project. Putting back any previous entry keeps details that appeared between the check
		// and the put.
		if(!fProjects.containsKey(currentProject)) { // add project if it wasn't already there
			EtbProjectDetails details = new EtbProjectDetails(currentProject);
			EtbProjectDetails previous = fProjects.put(currentProject, details);
			if(previous != null) { // restore previous map, this shouldn't happen anymore since we've checked for existence
				fProjects.put(currentProject, previous);
			}
		}
		// Switching to a project whose session is already running marks the session active at
		// once.
		checkExistingSessions();
		setChanged();
		notifyObservers(new EtbMessage(ManagerMessages.CURRENT_PROJECT_CHANGED,this.currentProject));
	}	
	
	/**
	 * Uses the debug context selected in the UI; a missing context, launch or C project, or a
	 * CoreException, all yield null.
	 */
	public static IProject getProjectAssociatedWithCurrentLaunch() {
		IAdaptable context = DebugUITools.getDebugContext();
		ILaunch launch = context == null ? null : context.getAdapter(ILaunch.class);
		if (launch == null)
			return null;
		ILaunchConfiguration configuration =  launch.getLaunchConfiguration();
		
		//TODO(CHECK) Should test in all active projects perhaps?
		try {
			ICProject cProject = LaunchUtils.getCProject(configuration);
			// Null when the launch names no C project.
			return cProject == null ? null : cProject.getProject();
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return null;
		
	}

	/** Listen to resource changes - e.g. project renaming, and update info here */
	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		// Only POST_CHANGE is handled, when the workspace tree has settled.
		if (event.getType() != IResourceChangeEvent.POST_CHANGE)
			return;
		
		// Only project-level deltas are examined; changes to files inside a project are ignored
		// here.
		IResourceDelta[] projects = event.getDelta().getAffectedChildren(
				IResourceDelta.ADDED | IResourceDelta.REMOVED | IResourceDelta.CHANGED, IResource.PROJECT);
		boolean projectListChanged = false;
		for (IResourceDelta project : projects) {
			switch(project.getKind()) {
			// A project replaced by one moved here: its details move to the new key and setProject
			// recomputes their C project, so saved state and focus follow the rename.
			case IResourceDelta.CHANGED: {
				// Project replaced by one moved here
				if ((project.getFlags() & IResourceDelta.REPLACED) != 0
						&& (project.getFlags() & IResourceDelta.MOVED_FROM) != 0) {
					IPath oldLocation = project.getMovedFromPath();
					
					IProject oldProject = ResourcesPlugin.getWorkspace().getRoot().getProject(oldLocation.toString());
					IProject newProject = (IProject)project.getResource();
					
					EtbProjectDetails oldDetails = fProjects.remove(oldProject);
					if (oldDetails != null) {
						oldDetails.setProject(newProject);
						fProjects.put(newProject, oldDetails);
					}
					fProjectList.remove(oldProject.getName());
					fProjectList.put(newProject.getName(), newProject);
					if (currentProject == oldProject)
						currentProject = newProject;
					
					projectListChanged = true;
				}
				break;
			}
			// For a move or rename the workspace reports an ADDED delta with MOVED_FROM, handled
			// as in the replace case.
			case IResourceDelta.ADDED: {
				
				// Move but also rename is done with project move
				if ((project.getFlags() & IResourceDelta.MOVED_FROM) != 0) {
					IPath oldLocation = project.getMovedFromPath();
					
					IProject oldProject = ResourcesPlugin.getWorkspace().getRoot().getProject(oldLocation.toString());
					IProject newProject = (IProject)project.getResource();
					
					EtbProjectDetails oldDetails = fProjects.remove(oldProject);
					if (oldDetails != null) {
						oldDetails.setProject(newProject);
						fProjects.put(newProject, oldDetails);
					}
					fProjectList.remove(oldProject.getName());
					fProjectList.put(newProject.getName(), newProject);
					if (currentProject == oldProject)
						currentProject = newProject;
					
					projectListChanged = true;
				} else {
					// A brand new project only joins the name list; details wait until it becomes
					// current.
					IPath newLocation = project.getFullPath();
					IProject newProject = ResourcesPlugin.getWorkspace().getRoot().getProject(newLocation.toString());
					fProjectList.put(newProject.getName(), newProject);
					projectListChanged = true;
				}
				
				break;
			}
			// Moves also produce a REMOVED delta with MOVED_TO, skipped because the ADDED delta
			// already moved the entries.
			case IResourceDelta.REMOVED: {
				
				// Moved
				if ((project.getFlags() & IResourceDelta.MOVED_TO) == 0) {
					IProject oldProject = (IProject)project.getResource();
					
					fProjects.remove(oldProject);
					fProjectList.remove(oldProject.getName());
					// Clears the field directly, so the session flags are left as they are and no
					// CURRENT_PROJECT_CHANGED is sent.
					if (currentProject == oldProject)
						currentProject = null;
					
					projectListChanged = true;
				}
				
				break;
			}
			default: {
				break;
				}
			}
		}
		
		// Observers get one PROJECT_LIST_CHANGED per event, however many projects changed.
		if (projects.length > 0 && projectListChanged)
			refreshProjects();
		
	}

	public boolean isActiveSession() {
		// A flag never set reads as false.
		return Boolean.TRUE.equals(activeSession);
	}

	public void setActiveSession(boolean activeSession) {
		// Observers are told only on a real change or the first set.
		if (this.activeSession == null || this.activeSession.booleanValue() != activeSession ) {
			this.activeSession = activeSession;
			
			setChanged();
			notifyObservers(new EtbMessage(ManagerMessages.ACTIVE_SESSION, activeSession));
		}
	}
	
	/**
	 * Returns null until the first set.
	 */
	public Boolean isTargetProgrammable() {
		return targetProgrammable;
	}
	
	/**
	 * Observers are notified at once on the calling thread; the property tester re-evaluation of
	 * "com.etmetb.TargetPaused" is queued to the UI thread and runs later.
	 */
	public void setTargetProgrammable(boolean programmable) {
		if (targetProgrammable == null || this.targetProgrammable.booleanValue() != programmable) {
			this.targetProgrammable = programmable;
			setChanged();
			Display.getDefault().asyncExec(new Runnable() {
			
				@Override
				public void run() {
			         IEvaluationService service = PlatformUI.getWorkbench()
			        	        .getService(IEvaluationService.class);

			        	    if (service != null) {
			        	    	Reporter.trace("com.fenvavio.etmetb","\n\n*************\nRefreshing TARGET_PAUSED property\n*********************\n\n");
			        	        service.requestEvaluation("com.etmetb.TargetPaused");
			        	    }
			        	    else {
			        	    	Reporter.trace("com.fenvavio.etmetb","\n\nEvaluationService null when trying to refresh property tester");
			        	    }
				}
			});

			notifyObservers(new EtbMessage(ManagerMessages.TARGET_PROGRAMMABLE, programmable));
		}
	}

	@Override
	public void launchesRemoved(ILaunch[] launches) {
		for (ILaunch launch : launches) {
			Reporter.trace("com.fenvavio.etmetb", "Launch removed: " + launch);	
		}
		
		
	}
	
	@Override
	public void launchesAdded(ILaunch[] launches) {
		// syncExec blocks until setCurrentProject, which asserts the display thread, has run for
		// this launch before the next one is handled.
		for (ILaunch launch : launches) {
			Reporter.trace("com.fenvavio.etmetb", "Launch added: " + launch);	
			
			// Associate current project with this launch
			final IProject project = CRTDebugUtils.getProject(launch);
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					Activator.getDefault().trace("Setting current project based on launch");
					setCurrentProject(project);
				}
			});
		}
	}

	@Override
	public void launchesChanged(ILaunch[] launches) {
		// Only traces; launch changes do not affect state.
		for (ILaunch launch : launches) {
			Reporter.trace("com.fenvavio.etmetb", "Launch changed: " + launch);
			IDebugTarget[] targets = launch.getDebugTargets();
			if (targets.length == 0)
				Reporter.trace("com.fenvavio.etmetb", "No debug targets (yet)");
			else {
				for (IDebugTarget target : targets) {
					Reporter.trace("com.fenvavio.etmetb", "Debug target: " + target);
				}
			}
			
		}
		
	}

	@Override
	public void launchesTerminated(ILaunch[] launches) {
		for (ILaunch launch : launches) {
			Reporter.trace("com.fenvavio.etmetb", "Launch terminated: " + launch + " Seen by Instruction Trace Manager");
			
		}
		
	}
	
	@DsfServiceEventHandler 
	public void eventDispatched(IRunControl.IResumedDMEvent e)
	{
		// Events from sessions other than the one bound to the current project are dropped.
		String sessionId = e.getDMContext().getSessionId();
		
		if (!sessionMatches(sessionId))
			return;
		
		Reporter.trace("com.fenvavio.etmetb", "Resume event dispatched for focal project: " + e);
		
		// Target is NOT programmable if it is running
		setTargetProgrammable(false);
	}
	
	
	@DsfServiceEventHandler 
	public void eventDispatched(IRunControl.ISuspendedDMEvent e)
	{
		Reporter.trace("com.fenvavio.etmetb", "Suspend event dispatched: " + e);
		
		String sessionId = e.getDMContext().getSessionId();

		if (!sessionMatches(sessionId))
			return;
		
		// Programmable only while the bound session is suspended; resume and exit set it back to
		// false.
		setTargetProgrammable(true);
	}
	
	@DsfServiceEventHandler 
	public void eventDispatched(IRunControl.IStartedDMEvent e)
	{
		Reporter.trace("com.fenvavio.etmetb", "Started event dispatched: " + e);
		String sessionId = e.getDMContext().getSessionId();

		// No session filter here, since a start event is where a session first gets bound to the
		// current project.
		matchSessionToCurrentProject(sessionId);
		
	}
	
	@DsfServiceEventHandler 
	public void eventDispatched(IRunControl.IExitedDMEvent e)
	{
		Reporter.trace("com.fenvavio.etmetb", "Exited event dispatched: " + e);
			
		String sessionId = e.getDMContext().getSessionId();

		if (!sessionMatches(sessionId))
			return;
		
		// Exit clears both flags; the stored session id is kept in the details.
		setActiveSession(false);
		setTargetProgrammable(false);
		
	}

	/**
	 * Binds the session only when the session's project is the same object as the current project
	 * and its details exist; otherwise nothing changes.
	 */
	public void matchSessionToCurrentProject(String sessionId) {
		// Read once: the UI thread may change the current project while a debug event runs this.
		IProject project = currentProject;
		if (project == null)
			return;
		
		DsfSession session = DsfSession.getSession(sessionId);
		IProject projectForSession = EtbDsfHelper.getProjectFromSession(session);
		EtbProjectDetails details = fProjects.get(project);
		
		if (projectForSession == project && details != null) {
			// New session, tie to current project
			details.setSessionId(sessionId);
			setActiveSession(true);
			
			ILaunch launch = (ILaunch)session.getModelAdapter(ILaunch.class);
			IDebugTarget[] targets = launch.getDebugTargets();
			Reporter.trace("com.fenvavio.etmetb", "numTargets = " + targets.length + "::" + Arrays.toString(targets));
		}
		
	}

	/**
	 * An empty id, the default in EtbProjectDetails, means no session is bound yet, so every event
	 * is rejected.
	 */
	private boolean sessionMatches(String sessionId) {
		EtbProjectDetails projDetails = getCurrentDetails();
		if ((projDetails == null || projDetails.getSessionId().isEmpty())) {
			return false;
		}
		
		// Concern ONLY ongoing session (if one)
		if ((!projDetails.getSessionId().equals(sessionId)))
			return false;
		return true;
	}
	
	/**
	 * Trigger kinds whose toString gives the lower-case id, e.g. TRIGGER_BEFORE prints
	 * "trigger_before".
	 */
	public enum TriggerTypes
	{
		TRIGGER_BEFORE("trigger_before"),
		TRIGGER_AFTER("trigger_after"),
		TRIGGER_ABOUT("trigger_about"),
		TRIGGER("trigger");
	
		TriggerTypes(String id)
		{
			this.id = id;
		}
		
		@Override
		public String toString()
		{
			return this.id;
		}
		
		String id;
		
		
	}

}

/*
 * Extends the memory-backed instruction cache with a map from address to InstructionRecord. The
 * map is filled either live from GDB or from a saved memento. A live lookup is wrapped in a
 * Request and queued on a private DSF executor, which serves the newest request first. For each
 * uncached address it blocks on an "info line" CLI command and then an MI disassemble of the
 * reported range, both run on the session executor, and it stores one record per returned
 * instruction. The caller's monitor is then completed from the map. When the session ends the
 * private executor shuts down, and later requests are completed at once. save writes the records,
 * their line groups and then the parent's memory blocks, and the memento constructor reads them
 * back.
 */
package com.fenvavio.etmetb.disassembler;

import com.fenvavio.dsfdebug.dsf.commands.info.CLIDsfGenericCommandInfo;
import com.fenvavio.dsfdebug.dsf.override.CRTCommandFactory;
import com.fenvavio.etmetb.Activator;
import com.fenvavio.etmetb.capture.IRam;
import com.fenvavio.utils.general.Reporter;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.dsf.concurrent.ConfinedToDsfExecutor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DefaultDsfExecutor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.DsfRunnable;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IDisassembly;
import org.eclipse.cdt.dsf.debug.service.IInstruction;
import org.eclipse.cdt.dsf.debug.service.IMixedInstruction;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.gdb.launching.LaunchUtils;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataDisassembleInfo;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.ui.IMemento;

/**
 * @brief Extension of the instruction cache that can have user code disassembled, live, from the target connected.
 */
public class DisInstructionCache extends InstructionCache {
    /**
     * Name of the child memento that save creates and load looks up, so both sides must use this
     * same tag.
     */
    public static final String TAG_DISASSEMBLER_CACHE = "DisassemblerCache"; //$NON-NLS-1$
    /**
     * Upper bound, in seconds, that each blocking GDB query waits before its result is taken as
     * null.
     */
    private static final long TIMEOUT_SEC = 60;

    /**
     * Written by the grabber thread in addInstToCache and read by callers and save, possibly at
     * the same time, hence a concurrent map. Keys are addresses truncated with intValue.
     */
    protected Map<Integer, InstructionRecord> disassembledcache = new ConcurrentHashMap<Integer, InstructionRecord>();
    /**
     * Pending requests. Only runnables on fExecutor touch this list, which is why it needs no
     * locking.
     */
    @ConfinedToDsfExecutor ("fExecutor") private List<Request> fQueue = new LinkedList<Request>();

    protected Map<Integer, ConcurrentLinkedQueue<Request>> queueJump = new ConcurrentHashMap<Integer, ConcurrentLinkedQueue<Request>>();

    protected IDMContext dmContext;
    /**
     * Own executor for queue work. Its thread blocks while waiting on GDB queries, so that wait
     * never occupies fGDBExecutor, the executor the query itself must run on.
     */
    DsfExecutor fExecutor;

    /**
     * Session executor; GDB commands are queued from runnables submitted to it.
     */
    DsfExecutor fGDBExecutor;
    /**
     * Set to true by the target constructor and to false by the memento constructor; a cache that
     * is not live answers every lookup from the map alone.
     */
    final boolean live;
    /**
     * Cleared by the session-ended listener. Once it is false, queued requests are completed
     * without asking GDB, so callers receive null data.
     */
    private boolean sessionLive = false;
    private IGDBControl fCommandControl;

    /**
     * The session's command factory cast to the extended type, which supplies the generic CLI
     * command used for "info line".
     */
    private CRTCommandFactory fCommandFactory;

    /**
     * Ancestor of dmContext; both the CLI and MI commands are issued against it.
     */
    private IDisassembly.IDisassemblyDMContext disContext;
    /**
     * The working directory for GDB
     */
    private IPath gdbPwd = null;
    /**
     * Stays empty unless findGdbPwd finds a launch and its project.
     */
    private String projectName = ""; //$NON-NLS-1$
    /**
     * Handed to every InstructionRecord this cache creates.
     */
    private final ICProject fProject;

    /**
     * Constructor
     *
     * @param ram
     *            Access to the target memory
     * @param dmContext
     *            Required to perform operations on the target.
     * @param fProject
     */
    public DisInstructionCache(IRam ram, IDMContext dmContext, ICProject fProject) {
        super(ram);
        this.dmContext = dmContext;
        final String sessionID = this.dmContext.getSessionId();
        this.fProject = fProject;

        // Executor of the debug session that dmContext belongs to; all GDB queries are submitted
        // here.
        fGDBExecutor = DsfSession.getSession(sessionID).getExecutor();
        // The listener hears every session that ends, so it filters on this cache's session id and
        // then removes itself so it fires only once.
        DsfSession.addSessionEndedListener(new DsfSession.SessionEndedListener() {

            @Override
            public void sessionEnded(DsfSession session) {
                if (sessionID.equals(session.getId())) {
                    Reporter.trace("com.fenvavio.etmetb", "Session ended:" + session); //$NON-NLS-1$ //$NON-NLS-2$
                    //session has ended.
                    DsfSession.removeSessionEndedListener(this);
                    sessionLive = false;
                    // fExecutor is created only after the listener is registered, so a session
                    // that ends first finds it still null.
                    if (fExecutor != null) {
                        fExecutor.shutdown();
                    }
                }
            }
        });
        // A dedicated executor, so requests from this cache queue up independently of the session.
        fExecutor = new DefaultDsfExecutor("DisassemblerGrabber"); //$NON-NLS-1$
        DsfServicesTracker tracker = new DsfServicesTracker(Activator.getDefault().getBundle().getBundleContext(),
            sessionID);

        // The tracker is needed only long enough to fetch the control service; the reference
        // obtained here is kept and the tracker is released.
        fCommandControl = tracker.getService(IGDBControl.class);

        if (tracker != null) {
            tracker.dispose();
            tracker = null;
        }
        CommandFactory commandFactory = fCommandControl.getCommandFactory();

        // Any other factory type makes the constructor throw, so a constructed target cache is
        // always live with a session marked live.
        if (commandFactory instanceof CRTCommandFactory) {
            fCommandFactory = (CRTCommandFactory) commandFactory;

            live = true;
            sessionLive = true;

            if (this.dmContext == null) {
                throw new IllegalStateException("Unable to read instruction from target."); //$NON-NLS-1$
            }

            disContext = DMContexts.getAncestorOfType(this.dmContext, IDisassembly.IDisassemblyDMContext.class);
            if (disContext == null) {
                throw new IllegalStateException("Unable to obtain disassembly context."); //$NON-NLS-1$
            }
            // The boolean result is ignored; on failure gdbPwd stays null and projectName stays
            // empty.
            findGdbPwd();
        }
        else {
            throw new IllegalStateException("Unable to access GDB MI"); //$NON-NLS-1$
        }
    }

    /**
     *
     * Determine the correct PWD for GDB to use.
     *
     * @return true if successful
     */
    protected boolean findGdbPwd() {
        // The launch comes from the UI's current debug context, not from dmContext.
        final IAdaptable debugContext = DebugUITools.getDebugContext();
        final ILaunch launch = debugContext == null ? null : (ILaunch) debugContext.getAdapter(ILaunch.class);
        if (launch == null) {
            return false;
        }
        final ILaunchConfiguration launchConfiguration = launch.getLaunchConfiguration();

        ICProject cProject;
        try {
            // On CoreException the method returns false and leaves both fields unchanged.
            cProject = LaunchUtils.getCProject(launchConfiguration);
        } catch (CoreException e) {
            e.printStackTrace();
            return false;
        }
        final ICProjectDescription projectDescription = CoreModel.getDefault().getProjectDescription(
            cProject.getProject());
        projectName = cProject.getProject().getName();
        // Working directory of the builder in the project's active build configuration.
        gdbPwd = projectDescription.getActiveConfiguration().getBuildSetting().getBuilderCWD();
        return true;
    }

    /**
     * Constructor.
     *
     * @param memento
     *            content from previous session
     */
    public DisInstructionCache(IMemento memento, final ICProject fProject) {
        super(memento);
        this.fProject = fProject;
        // A loaded cache is never live, so fExecutor, the session fields and the command factory
        // stay null and are never used.
        live = false;
        // Runs after super has read the memory blocks from the same memento.
        load(memento);
    }

    /**
     * Addresses already in the map, and every address in a cache that is not live, are answered at
     * once. For example, a loaded cache asked for an address that was never saved completes the
     * monitor with null data. All other addresses go through the queued live path.
     */
    public void getInstructionRecord(int address, final DataRequestMonitor<InstructionRecord> monitor) {
        if (!live || (disassembledcache.containsKey(address))) {
            // what we can't get live we may have from file
            getInstructionRecordFromCache(address, monitor);
        } else {
            getInstructionRecordLive(address, monitor);
        }
    }

    /**
     * Reads the map and sets null when the address is absent; a null monitor is ignored.
     */
    private void getInstructionRecordFromCache(int address, final DataRequestMonitor<InstructionRecord> monitor) {

        if (monitor != null) {
            monitor.setData(disassembledcache.get(address));
            monitor.done();
        }
    }

    /**
     * Never triggers a fetch; it returns null until the address has been disassembled or loaded.
     */
    public InstructionRecord getInstructionRecordSync(int address) {
        return disassembledcache.get(address);
    }

    /**
     * The caller's rm is not completed directly. A wrapper monitor on the immediate executor reads
     * the map into rm when it completes, so rm receives whatever was stored by then, or null.
     */
    public void getInstructionRecordLive(final int address, final DataRequestMonitor<InstructionRecord> rm) {
        Executor instance = ImmediateExecutor.getInstance();
        RequestMonitor monitor = new RequestMonitor(instance, rm) {
            @Override
            protected void handleCompleted() {
                getInstructionRecordFromCache(address, rm);
            }

            @Override
            public String toString() {
                StringBuilder builder = new StringBuilder("RM to set parent data to IR. Parent = ["); //$NON-NLS-1$
                builder.append(rm.toString());
                builder.append(']');
                return builder.toString();
            }
        };
        final Request request = new Request(address, monitor);
        // Returns without waiting; rm completes later on the grabber thread.
        addToMainQueue(request);
    }

    /**
     * The list itself is only modified inside a runnable on fExecutor. Once that executor has been
     * shut down after the session ends, execute rejects the task and the request is completed
     * immediately with an error status.
     */
    private void addToMainQueue(final Request request) {
        try {
            fExecutor.execute(new DsfRunnable() {
                @Override
                public void run() {
                    fQueue.add(request);
                    // The drain is posted as a separate task, so requests submitted before it runs
                    // collect in fQueue and the newest one is served first.
                    serviceMainQueue();
                }
            });
        } catch (RejectedExecutionException e) {
            request.getRm().setStatus(new Status(IStatus.ERROR, "com.fenvavio.etmetb", "Supplier shut down")); //$NON-NLS-1$ //$NON-NLS-2$
            request.getRm().done();
        }
    }

    @ConfinedToDsfExecutor ("fExecutor")
    private void serviceMainQueue() {
        fExecutor.execute(new DsfRunnable() {
            @Override
            public void run() {
                doServiceQueue();
            }
        });
    }

    /**
     * Service the request queue and obtain and cache its disassembly.
     *
     * We pick off the last request and process it.
     *
     */
    private void doServiceQueue() {
        // Each uncached address blocks this thread for up to two GDB round trips, each bounded by
        // TIMEOUT_SEC.
        while (fQueue.size() != 0) {
            // LIFO: the most recent request is served first.
            Request request = fQueue.remove(fQueue.size() - 1);
            // One disassembly stores every instruction of a source line. For example, with
            // requests for 0x100 and then 0x104 that both fall in a line spanning 0x100 to 0x108,
            // 0x104 is served first and also caches 0x100, so the 0x100 request is completed
            // without asking GDB.
            if (!disassembledcache.containsKey(request.getAddress())) {
                blockAndGetFunctionDisassembly(request);
            } else if (!request.getRm().getSubmitted()) {
                request.getRm().done();
            }
        }
    }

    /**
     * Issue a block request and wait until it comes back, then process the result and fulfill the initial request.
     *
     * @param request
     */
    private void blockAndGetFunctionDisassembly(Request request) {
        // After the session ends, the monitor completes with nothing stored, so the caller gets
        // null.
        if (!sessionLive) {
            request.getRm().done();
            return;
            // return as we cannot service this.
        }

        // ask gdb for the source line and address range of this address.
        CLIDsfGenericCommandInfo commandInfo = doSyncGdbCLIcommand("info line " //$NON-NLS-1$
            + String.format("*0x%x", request.getAddress())); //$NON-NLS-1$

        // A null result from a timeout or another query failure is treated as empty output, so
        // nothing is cached for the request.
        String[] info = commandInfo != null ? commandInfo.getInfo() : new String[0];

        // Only the first output line is parsed.
        if (info.length >= 1) {
            InfoLineResult ilr = new InfoLineResult(info[0]);

            final IInstruction[] instructions = getInstructions(request, ilr);

            addInstToCache(instructions, ilr);
        }

        // done
        request.getRm().done();
    }

    /**
     * Run a gdb CLI command and wait for its result.
     *
     * @param command
     * @return the command result, or null on failure
     */
    protected CLIDsfGenericCommandInfo doSyncGdbCLIcommand(String command) {
        final ICommand<CLIDsfGenericCommandInfo> cliCommand = fCommandFactory.createCLIDsfGenericCommand(disContext,
            command);

        Query<CLIDsfGenericCommandInfo> query = new Query<CLIDsfGenericCommandInfo>() {
            @Override
            protected void execute(DataRequestMonitor<CLIDsfGenericCommandInfo> monitor) {
                // Query calls execute on the executor it was submitted to, which is the session
                // executor, where command queueing takes place.
                fCommandControl.queueCommand(cliCommand, monitor);
            }
        };

        // This thread then blocks in get, which is why callers run on fExecutor and not on
        // fGDBExecutor.
        fGDBExecutor.execute(query);
        CLIDsfGenericCommandInfo commandInfo = null;

        try {
            // An interrupt, timeout, execution failure or cancellation is only traced, and the
            // method returns null.
            commandInfo = query.get(TIMEOUT_SEC, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Reporter.trace("com.fenvavio.etmetb", e); //$NON-NLS-1$
        } catch (TimeoutException e) {
            Reporter.trace("com.fenvavio.etmetb", e); //$NON-NLS-1$
        } catch (ExecutionException e) {
            Reporter.trace("com.fenvavio.etmetb", e); //$NON-NLS-1$
        } catch (CancellationException e) {
            Reporter.trace("com.fenvavio.etmetb", e); //$NON-NLS-1$
        }

        return commandInfo;
    }

    /**
     * For this line, file, function combo, obtain the disassembly.
     *
     * @param ilr
     *            the result of the gdb info line command.
     * @return the set of instructions for this line or null on failure.
     */
    private IInstruction[] getInstructions(Request request, InfoLineResult ilr) {

        String start, end;
        // If either address is missing from the info line output, a 4-byte window is disassembled
        // instead; for example, address 0x2000 gives "0x2000" to "0x2004". Otherwise GDB's address
        // strings are passed through unchanged.
        if (ilr.getStartAddress().isEmpty() || ilr.getEndAddress().isEmpty()) {
            // just take a best guess at the instruction after.
            start = String.format("0x%x", request.getAddress()); //$NON-NLS-1$
            end = String.format("0x%x", request.getAddress() + 4); //$NON-NLS-1$
        } else {
            start = ilr.getStartAddress();
            end = ilr.getEndAddress();
        }

        final ICommand<MIDataDisassembleInfo> command = fCommandFactory.createMIDataDisassemble(disContext, start, end,
            false);

        Query<MIDataDisassembleInfo> query = new Query<MIDataDisassembleInfo>() {
            @Override
            protected void execute(DataRequestMonitor<MIDataDisassembleInfo> monitor) {
                fCommandControl.queueCommand(command, monitor);
            }
        };

        fGDBExecutor.execute(query);
        MIDataDisassembleInfo commandInfo = null;

        try {
            // Same blocking pattern and failure handling as doSyncGdbCLIcommand.
            commandInfo = query.get(TIMEOUT_SEC, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Reporter.trace("com.fenvavio.etmetb", e); //$NON-NLS-1$
        } catch (TimeoutException e) {
            Reporter.trace("com.fenvavio.etmetb", e); //$NON-NLS-1$
        } catch (ExecutionException e) {
            Reporter.trace("com.fenvavio.etmetb", e); //$NON-NLS-1$
        } catch (CancellationException e) {
            Reporter.trace("com.fenvavio.etmetb", e); //$NON-NLS-1$
        }

        if (commandInfo == null) {
            // timed out?
            return null;
        }

        // The instructions GDB returned for the range.
        return commandInfo.getMIAssemblyCode();
    }

    private void addInstToCache(IInstruction[] instructions, InfoLineResult head) {
        // Every instruction of the line shares this one mixed object, which is what lets save
        // write each line group only once.
        IMixedInstruction m = new LoadedMixedInstruction(head.getFilename(), head.getLineNumber(), instructions);

        for (IInstruction i : m.getInstructions()) {
            InstructionRecord instructionRecord = new InstructionRecord(m, i, fProject);
            BigInteger address = i.getAdress();

            // Each address is keyed by its int value, so an address above 31 bits becomes a
            // negative key.
            disassembledcache.put(address.intValue(), instructionRecord);
        }
    }

    /**
     * Inner class to hold the request details.
     *
     * Rather than handle blocking on in the RM, we have them enqueued.
     *
     */
    private class Request {
        /**
         * This is the wrapper monitor created in getInstructionRecordLive, not the caller's
         * monitor.
         */
        private final RequestMonitor rm;
        private final int address;

        Request(int address, RequestMonitor rm) {
            this.address = address;
            this.rm = rm;
        }

        public RequestMonitor getRm() {
            return rm;
        }

        public int getAddress() {
            return address;
        }

        @Override
        public String toString() {
            return "Request for 0x" + Integer.toHexString(address); //$NON-NLS-1$
        }
    }

    /**
     * Save the disassembled instructions and the underlying memory cache.
     *
     * @param parentMemento
     */
    @Override
    public void save(IMemento parentMemento) {
        // One child is written per instruction record. Each distinct mixed object is then written
        // once through the set, even when several records share it, and finally the parent's
        // memory blocks go directly under parentMemento.
        final IMemento memento = parentMemento.createChild(TAG_DISASSEMBLER_CACHE);
        Set<IMixedInstruction> mixedInstructions = new HashSet<IMixedInstruction>();

        Iterator<Entry<Integer, InstructionRecord>> iterator = disassembledcache.entrySet().iterator();

        while (iterator.hasNext()) {
            Entry<Integer, InstructionRecord> entry = iterator.next();
            saveInstruction(entry, memento);
            final IMixedInstruction mixed = entry.getValue().getMixedInstruction();
            // Records created by loadInstructions carry no mixed instruction and are left out of
            // the set.
            if (mixed != null) {
                mixedInstructions.add(mixed);
            }
        }
        Iterator<IMixedInstruction> iterator2 = mixedInstructions.iterator();
        while (iterator2.hasNext()) {
            saveMixedInstruction(iterator2.next(), memento);
        }
        super.save(parentMemento);
    }

    private void saveMixedInstruction(IMixedInstruction mixed, IMemento memento) {
        IMemento newChild = memento.createChild(LoadedMixedInstruction.TAG_MIXED_ROOT);
        newChild.putString(LoadedMixedInstruction.TAG_FILENAME, mixed.getFileName());
        newChild.putInteger(LoadedMixedInstruction.TAG_LINE_NUMBER, mixed.getLineNumber());

        for (IInstruction i : mixed.getInstructions()) {
            IMemento instructionChild = newChild.createChild(LoadedIInstruction.TAG_INSTRUCTION);
            // A line group stores only its file, line number and the address of each member, not
            // the instruction details.
            instructionChild.putInteger(LoadedIInstruction.TAG_PC, i.getAdress().intValue());
        }
    }

    private void saveInstruction(Entry<Integer, InstructionRecord> entry, IMemento memento) {
        // Records without an instruction are skipped and not persisted.
        if (entry.getValue() == null || entry.getValue().getInstruction() == null) {
            return;
        }
        final IInstruction i = entry.getValue().getInstruction();

        final IMemento instructionChild = memento.createChild(LoadedIInstruction.TAG_INSTRUCTION_ROOT);
        // The key is written in hex without a prefix; for example, 0x8000 is saved as "8000".
        instructionChild.putString(LoadedIInstruction.TAG_PC, Integer.toHexString(entry.getKey().intValue()));
        instructionChild.putString(LoadedIInstruction.TAG_ARGUMENTS, i.getArgs());
        instructionChild.putString(LoadedIInstruction.TAG_FUNCTION_NAME, i.getFuntionName());
        instructionChild.putString(LoadedIInstruction.TAG_OP_CODE, i.getOpcode());
        instructionChild.putString(LoadedIInstruction.TAG_OFFSET, Long.toString(i.getOffset()));

    }

    /**
     * Load in all cache entries.
     *
     * @param memento
     *            content from previous session
     */
    private void load(IMemento memento) {
        final IMemento dcm = memento.getChild(TAG_DISASSEMBLER_CACHE);

        loadInstructions(dcm);

        // Load Mixed instructions, ensuring they use the loaded instructions
        // rather than have their own copy.
        // we must do this AFTER loading all the instructions or we will not
        // get pointers to them.
        loadMix(dcm);// give me the mixed instructions
    }

    /**
     * Load the mixed instructions
     *
     * @param dcm
     */
    private void loadMix(IMemento dcm) {
        final IMemento[] children = dcm.getChildren(LoadedMixedInstruction.TAG_MIXED_ROOT);
        for (IMemento mm : children) {

            // The map is passed in so the line group can find the instructions that
            // loadInstructions has already loaded.
            IMixedInstruction mixed = new LoadedMixedInstruction(mm, disassembledcache);

            for (IInstruction i : mixed.getInstructions()) {
                // The records for the group's addresses are replaced with records that carry the
                // mixed instruction; any address in no saved group keeps a null mixed instruction.
                disassembledcache.put(i.getAdress().intValue(), new InstructionRecord(mixed, i, fProject));
            }
        }

    }

    /**
     * Load all instructions into the cache so that they can be referenced by mixed instructions
     *
     * @param dcm
     */
    private void loadInstructions(IMemento dcm) {
        // Every record starts here with a null mixed instruction; loadMix fills it in afterwards.
        final IMemento[] children = dcm.getChildren(LoadedIInstruction.TAG_INSTRUCTION_ROOT);
        for (IMemento instructionMemento : children) {
            final IInstruction loadedInstruction = new LoadedIInstruction(instructionMemento);

            disassembledcache
                .put(loadedInstruction.getAdress().intValue(), new InstructionRecord(null, loadedInstruction, fProject));
        }
    }

    /**
     * Null until findGdbPwd succeeds or setGdbPwd is called.
     */
    public IPath getGdbPwd() {
        return gdbPwd;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setGdbPwd(IPath newPwd) {
        this.gdbPwd = newPwd;

    }

    protected enum BlockStatus {
        REQUESTED, CACHED, FAILED;
    }
}

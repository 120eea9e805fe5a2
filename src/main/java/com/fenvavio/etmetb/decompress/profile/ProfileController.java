/*
 * Counts how often each address occurs among the traced instructions and shows those counts as
 * markers on source lines. showMarkers asks the cache for the record of every distinct address.
 * When the last request has answered, placeMarkers reads the records with
 * getInstructionRecordSync, groups the counts by file and line, and creates the markers in one
 * workspace operation. hideMarkers deletes them. fShowEnabled and fShowCount, changed under the
 * object's lock, make an answer that belongs to an earlier show do nothing.
 */
package com.fenvavio.etmetb.decompress.profile;

import com.fenvavio.etmetb.disassembler.DisInstructionCache;
import com.fenvavio.etmetb.disassembler.InstructionLite;
import com.fenvavio.etmetb.disassembler.InstructionRecord;
import com.fenvavio.utils.general.Reporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.debug.service.IMixedInstruction;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * The profile of one capture: how many traced instructions ran on each source line, shown as
 * markers on the source files. The source line of an instruction comes from its record in the
 * instruction cache.
 */
public class ProfileController {

	/**
	 * Type of the profile markers (a text marker declared in plugin.xml); IMarker.MESSAGE holds the
	 * count.
	 */
	public static final String MARKER_TYPE = "com.fenvavio.etmetb.marker.profile"; //$NON-NLS-1$

	/**
	 * One entry per traced instruction, so an address executed n times occurs n times.
	 */
	private final InstructionLite[] fInstructions;
	private final DisInstructionCache fCache;

	/**
	 * Every marker created, so hideMarkers can delete them all; guarded by the object's lock.
	 */
	private final List<IMarker> fMarkers = new ArrayList<IMarker>();
	private boolean fShowEnabled = false;
	/**
	 * Counts the showMarkers calls, so requests answered after a later hide and show place nothing.
	 */
	private int fShowCount = 0;

	public ProfileController(InstructionLite[] instructions, DisInstructionCache cache) {
		fInstructions = instructions;
		fCache = cache;
	}

	public synchronized boolean isShowEnabled() {
		return fShowEnabled;
	}

	/**
	 * Put one marker on each executed source line. The records of all executed addresses are
	 * asked of the cache first (a live cache may fetch them from GDB); the markers are placed once
	 * every request has answered, unless hideMarkers was called meanwhile.
	 */
	public void showMarkers() {
		final int show;
		synchronized (this) {
			// A second show while markers are shown or still being placed does nothing.
			if (fShowEnabled) {
				return;
			}
			fShowEnabled = true;
			// Example: show (count 1), hide, show (count 2); when the first show's last request
			// answers with 1, placeMarkers sees 1 != 2 and returns.
			show = ++fShowCount;
		}
		// Counted outside the lock; fInstructions is only read here.
		Map<Integer, Integer> pcCounts = countPcs();
		// One count for each request plus one for this method, so the markers are placed only after
		// all requests are made and answered.
		final AtomicInteger outstanding = new AtomicInteger(pcCounts.size() + 1);
		for (Integer pc : pcCounts.keySet()) {
			// handleCompleted runs on success and on failure alike, so a failed request still
			// counts down; the record it returns is not read here.
			fCache.getInstructionRecord(pc, new DataRequestMonitor<InstructionRecord>(ImmediateExecutor.getInstance(), null) {
				@Override
				protected void handleCompleted() {
					super.handleCompleted();
					if (outstanding.decrementAndGet() == 0) {
						placeMarkers(show);
					}
				}
			});
		}
		// With no traced instructions the map is empty, outstanding starts at 1 and drops to 0
		// here, so placeMarkers runs once and places nothing.
		if (outstanding.decrementAndGet() == 0) {
			placeMarkers(show);
		}
	}

	/**
	 * Remove the markers this profile placed.
	 */
	public synchronized void hideMarkers() {
		// Cleared first, so a placeMarkers that runs after this returns at once; both methods hold
		// the lock, so a placement already under way finishes before the deletion starts.
		fShowEnabled = false;
		for (IMarker marker : fMarkers) {
			try {
				marker.delete();
			} catch (CoreException e) {
				Reporter.log(e);
			}
		}
		// Markers whose delete failed are logged and dropped from the list all the same.
		fMarkers.clear();
	}

	/**
	 * The number of traced instructions on each source line, by the file name the cache records
	 * and then by line, for the instructions whose record with source line is in the cache.
	 */
	Map<String, Map<Integer, Integer>> getLineCounts() {
		// TreeMaps, so the files come out sorted by name and the lines in ascending order.
		Map<String, Map<Integer, Integer>> counts = new TreeMap<String, Map<Integer, Integer>>();
		for (Map.Entry<Integer, Integer> e : countPcs().entrySet()) {
			InstructionRecord record = fCache.getInstructionRecordSync(e.getKey());
			// Addresses with no record, or with no source information, are left out of every
			// count.
			if (record == null || record.getMixedInstruction() == null) {
				continue;
			}
			// Two addresses on the same line counted 3 and 2 merge into 5.
			counts.computeIfAbsent(record.getMixedInstruction().getFileName(), f -> new TreeMap<Integer, Integer>())
				.merge(record.getLineNumber(), e.getValue(), Integer::sum);
		}
		return counts;
	}

	/**
	 * How many times each address was traced.
	 */
	private Map<Integer, Integer> countPcs() {
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		for (InstructionLite inst : fInstructions) {
			// For example, addresses 0x100, 0x104, 0x100 give {0x100=2, 0x104=1}.
			counts.merge(inst.getPc(), 1, Integer::sum);
		}
		return counts;
	}

	private synchronized void placeMarkers(int show) {
		// Returns when hideMarkers ran in between, or when a later show has replaced this one.
		if (!fShowEnabled || show != fShowCount) {
			return;
		}
		// The workspace file of each source file name, found through the first record naming it.
		final Map<String, IResource> files = new HashMap<String, IResource>();
		// Runs over every instruction, repeats included; containsKey keeps the resource of the
		// first record that names each file.
		for (InstructionLite inst : fInstructions) {
			InstructionRecord record = fCache.getInstructionRecordSync(inst.getPc());
			IMixedInstruction mixed = record == null ? null : record.getMixedInstruction();
			if (mixed != null && !files.containsKey(mixed.getFileName())) {
				files.put(mixed.getFileName(), record.getResource());
			}
		}
		final Map<String, Map<Integer, Integer>> counts = getLineCounts();
		try {
			// One workspace operation, so the editors see one change.
			ResourcesPlugin.getWorkspace().run(monitor -> {
				for (Map.Entry<String, Map<Integer, Integer>> file : counts.entrySet()) {
					IResource resource = files.get(file.getKey());
					// A file name with no workspace resource gets no markers.
					if (resource == null) {
						continue;
					}
					for (Map.Entry<Integer, Integer> line : file.getValue().entrySet()) {
						IMarker marker = resource.createMarker(MARKER_TYPE);
						marker.setAttribute(IMarker.LINE_NUMBER, line.getKey().intValue());
						marker.setAttribute(IMarker.MESSAGE, "Traced instructions executed: " + line.getValue()); //$NON-NLS-1$
						fMarkers.add(marker);
					}
				}
			}, null);
		} catch (CoreException e) {
			// Markers created before a failure are already in fMarkers, so hideMarkers still
			// deletes them.
			Reporter.log(e);
		}
	}
}

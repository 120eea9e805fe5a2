package com.fenvavio.etmetb.capture;

import com.fenvavio.etmetb.decompress.State;
import com.fenvavio.etmetb.decompress.StateFromRegisters;
import com.fenvavio.etmetb.disassembler.InstructionCache;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.dsf.gdb.launching.LaunchUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.ui.IMemento;

/**
 * Wrapper for ETM ETB capture information
 */
public class CaptureETB {

	/**
	 * Raw trace buffer bytes. The state is restored or saved alongside them in a memento.
	 */
	protected byte[] data;
	protected State state;
	private String name;
	private String projectName;

	protected static final String TAG_BYTES = "Bytes";
	protected static final String TAG_NAME = "Name";

	protected static final String TAG_PROJNAME = "ProjectName";

	private ICProject project;

	/**
	 * Default constructor, names the buffer and takes the project from the current debug launch
	 */
	public CaptureETB() {
		// Give the ETB buffer an anonymous name
		this.setName("Trace Buffer content " + DateFormat.getInstance().format(new Date()));
		// The project comes from the launch of the current debug context, if it has one.
		this.obtainCProject();
	}

	/**
	 * Restore a capture from a memento
	 *
	 * @param memento
	 * @throws Exception
	 */
	public CaptureETB(IMemento memento) throws Exception {
		// The state is read first, so a memento without a usable state fails before the bytes are
		// looked at.
		this.state = new StateFromRegisters(memento);

		IMemento bytesNode = memento.getChild(TAG_BYTES);
		if (bytesNode == null) {
			throw new IOException("Unable to find the saved buffer content");
		}

		// read data
		String text = bytesNode.getTextData();
		// An empty bytes node gives an empty buffer rather than an error.
		if (text == null) {
			this.data = new byte[0];
		} else {
			this.data = InstructionCache.decodeBytes(text);
		}

		// set name
		this.setName(memento.getString(TAG_NAME));
		this.projectName = memento.getString(TAG_PROJNAME);
		if (this.projectName != null) {
			this.obtainCProjectFromProjectName();
		}
	}

	/**
	 * obtain the CProject from the launch configuration of the current debug context.
	 */
	protected void obtainCProject() {
		// debug context launch
		IAdaptable context = DebugUITools.getDebugContext();
		ILaunch launch = context == null ? null : context.getAdapter(ILaunch.class);
		if (launch == null) {
			// Without a launch, project and projectName stay unset, so save writes no project name.
			return;
		}

		// get the launch config, &
		ILaunchConfiguration launchConfig = launch.getLaunchConfiguration();

		try {
			this.project = LaunchUtils.getCProject(launchConfig);
		} catch (CoreException e) {
			e.printStackTrace();
			// On failure, project and projectName stay unset, so save writes no project name.
			return;
		}
		if (this.project == null) {
			// The launch names no C project.
			return;
		}

		// set the project name
		this.projectName = this.project.getProject().getName();
	}

	/**
	 * obtain the CProject from the name saved in the Memento.
	 */
	protected void obtainCProjectFromProjectName() {
		// Get the project
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();
		IProject proj = root.getProject(this.projectName);

		// the ICProject representation of resource
		this.project = CoreModel.getDefault().create(proj);
	}

	/**
	 * @return the data
	 */
	public byte[] getData() {
		return this.data;
	}

	/**
	 * @return the state
	 */
	public State getState() {
		return this.state;
	}

	/**
	 * save to memento
	 */
	public void save(IMemento memento) {
		// Writes the same tags the memento constructor reads back. Name and project name are
		// optional and left out when null.
		this.state.save(memento);

		// Write bytes to string buffer
		memento.createChild(TAG_BYTES).putTextData(InstructionCache.encodeBytes(this.data));

		if (this.getName() != null) {
			memento.putString(TAG_NAME, this.getName());
		}

		if (this.projectName != null) {
			memento.putString(TAG_PROJNAME, this.projectName);
		}
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @return the project
	 */
	protected ICProject getProject() {
		return this.project;
	}

	/**
	 * @param cProject
	 *            the project to set
	 */
	public void setProject(ICProject cProject) {
		this.project = cProject;
	}

	final static String HEXES = "0123456789ABCDEF";

	public static String bytesToHexString(byte[] bytes) {
		if (bytes == null) {
			// A null input gives null. An empty array gives "".
			return null;
		}

		// Each byte becomes exactly two characters.
		StringBuilder hex = new StringBuilder(2 * bytes.length);
		for (final byte b : bytes) {
			// High nibble first, in uppercase. Masking avoids sign extension: 0xFF gives "FF" and
			// 0x0A gives "0A".
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
		}
		return hex.toString();
	}
}

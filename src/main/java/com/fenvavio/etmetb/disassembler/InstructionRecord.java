/*
 * Pairs a disassembled instruction with its mixed source-line entry and project, and finds the
 * workspace source file for it lazily. The first getResource call runs lookupResource, which
 * searches the project using the mixed entry's file name and the instruction's function name. The
 * file it finds, or null, is kept and returned on later calls.
 */
package com.fenvavio.etmetb.disassembler;

import com.fenvavio.etmetb.util.SourceFileLookup;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.dsf.debug.service.IInstruction;
import org.eclipse.cdt.dsf.debug.service.IMixedInstruction;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

/**
 * Simple object to hold information associated with an instruction
 */
public class InstructionRecord {

    /**
     * IInstruction instance
     */
    private final IInstruction iInstruction;

    /**
     * IMixedInstruction instance
     */
    private final IMixedInstruction iMixedInstruction;

    /**
     * Source file information
     */
    private IResource fResource;

    /**
     * Resource request flag
     */
    private volatile boolean fRequestedResource;

    /**
     * CPROJECT object
     */
    private final ICProject fProject;

    /**
     * Constructor
     */
    public InstructionRecord(IMixedInstruction iMixedInstruction, IInstruction iInstruction, ICProject project) {
        fResource = null;
        this.iInstruction = iInstruction;
        this.iMixedInstruction = iMixedInstruction;
        this.fProject = project;
    }

    /**
     * Get instruction
     */
    public IInstruction getInstruction() {
        return iInstruction;
    }

    /**
     * Get mixed instruction
     */
    public IMixedInstruction getMixedInstruction() {
        return iMixedInstruction;
    }

    /**
     * Returns -1 when there is no mixed entry, so callers must treat -1 as meaning no line is
     * known.
     */
    public int getLineNumber() {
        return iMixedInstruction == null ? -1 : iMixedInstruction.getLineNumber();
    }

    /**
     * Return resource object
     * @return Resource object or null
     */
    public IResource getResource() {
        lookupResource();
        return fResource;
    }

    private void lookupResource() {
        if (fRequestedResource) {
            return;
        }

        // The flag is set before any lookup, so a lookup that finds nothing, or has no mixed
        // entry, is not retried; later calls return the stored null.
        fRequestedResource = true;

        if (getMixedInstruction() == null) {
            return;
        }

        String fileName = getMixedInstruction().getFileName();
        String funtionName = getInstruction().getFuntionName();

        IWorkspaceRoot root= ResourcesPlugin.getWorkspace().getRoot();

        IPath projRel = root.getProjectRelativePath();
        IPath rel = projRel.append(fileName);

        // Only the last segment of the file name is searched for, so a recorded name such as
        // src/a/main.c is looked up as main.c together with the function name.
        String leaf = rel.lastSegment();

        IPath path = SourceFileLookup.findFile(fProject, funtionName, leaf);

        if (path == null) {
            return;
        }

        // Cache result
        fResource = root.getFileForLocation(path);
    }
}

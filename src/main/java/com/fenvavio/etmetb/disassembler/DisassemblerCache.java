/*
 * Builds on DSF's RequestCache for instruction records on the given executor. Its retrieve
 * override is empty, so it fetches nothing itself.
 */
package com.fenvavio.etmetb.disassembler;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateInDsfExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestCache;

/**
 * Cache the disassembly of assembly ranges and simplify its retrieval.
 */
public class DisassemblerCache extends RequestCache<InstructionRecord> {

    public DisassemblerCache(ImmediateInDsfExecutor executor) {
        super(executor);
    }

    @Override
    protected void retrieve(DataRequestMonitor<InstructionRecord> rm) {

    }

}

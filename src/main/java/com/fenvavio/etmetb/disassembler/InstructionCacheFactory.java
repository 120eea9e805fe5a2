package com.fenvavio.etmetb.disassembler;

import com.fenvavio.etmetb.capture.CdiGdbRamAccess;
import com.fenvavio.etmetb.capture.DsfGdbRamAccess;
import com.fenvavio.etmetb.capture.IRam;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.ui.IMemento;

public class InstructionCacheFactory {
  /**
   * This class is not intended to be instantiated.
   */
  private InstructionCacheFactory() { }

  /**
   * Get an instruction cache that reads instructions through the given memory access
   *
   * @param fRam Ram from where instructions can be read
   * @param project Project for which the debug session is
   * @return Instruction cache
   */
  public static InstructionCache getCache(IRam fRam, ICProject project) {
      // DSF memory access gets a disassembling cache built from its context; CDI access gets a
      // plain byte cache. Any other IRam implementation, null included, ends in
      // IllegalStateException.
      if( fRam instanceof DsfGdbRamAccess ) {
          return new DisInstructionCache(fRam, ((DsfGdbRamAccess)fRam).getContext(), project);
      } else if( fRam instanceof CdiGdbRamAccess) {
          return new InstructionCache(fRam);
      }
      throw new IllegalStateException("Unknown memory access configuration");
  }

  /**
   * Get an instruction cache from a saved snapshot of an instruction cache
   *
   * @param memento Memento holding the saved cache
   * @param project Project for which the debug session is
   * @return Instruction cache
   */
  public static InstructionCache getCache(IMemento memento, ICProject project) {
      // A "DisassemblerCache" child marks a saved disassembling cache; without it the memento is
      // read back as a plain cache.
      if (memento.getChild(DisInstructionCache.TAG_DISASSEMBLER_CACHE) != null) {
          return new DisInstructionCache(memento, project);
      } else {
          return new InstructionCache(memento);
      }

  }
}

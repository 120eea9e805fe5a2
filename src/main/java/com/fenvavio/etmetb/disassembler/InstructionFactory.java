package com.fenvavio.etmetb.disassembler;

import com.fenvavio.etmetb.constants.Atom;
import com.fenvavio.etmetb.decompress.Packet;
import com.fenvavio.etmetb.decompress.State;
import com.fenvavio.utils.general.Reporter;

import org.eclipse.ui.IMemento;

/**
 * Class facilitates decoding instructions of an ARM Cortex executable while decompressing trace packets.
 */
public class InstructionFactory {

  /**
   * Cache from which the instruction bytes are read.
   */
  InstructionCache cache;

  public InstructionFactory(InstructionCache cache) {
    this.cache = cache;
  }

  /**
   * A restored factory has no project, so the cache is rebuilt with a null project.
   */
  public InstructionFactory(IMemento memento) {
    cache = InstructionCacheFactory.getCache(memento, null);
  }


  /**
   * Retrieve one instruction proceeding after a certain instruction.
   * If no instruction can be retrieved, null is returned.
   *
   * @param e Atom type of last processed atom
   * @param cState last seen state and current program counter
   * @param packet last processed packet
   * @return decompressed Instruction if available or null (in case of an error)
   */
  public Instruction getInstruction(final Atom e, final State cState, final Packet packet) {
    // Read code for one instruction
      final Integer pc = cState.getPc();
      if (pc == null) {
          // We don't have an address in memory we can read from
          // This can happen if we try to decompress instructions before the first source address
          // was seen which is needed to process this packet.
          return null;
      }

      byte[] bytes;
      try {
          // Any failure reading the code bytes is logged and gives a null result, the same as a
          // missing pc.
          bytes = cache.get(pc);
      } catch (Exception e1) {
          Reporter.log(e1);
          return null;
      }

      // Now, get the actual instruction in the same string format
      String opCode;

      // Check which instruction set we are in
      switch (cState.getInstructionSet()) {
      case THUMB:
          int newPc = ThumbDecode.decode(bytes, e, pc);

          // Bit 0 of the decoded address flags a 32-bit instruction and is cleared before use. A
          // plain 32-bit instruction at 0x1000 decodes to 0x1005, which is stored as 0x1004.
          boolean is32 = (newPc & 1) == 1;
          if (is32) {
              // Halfwords are little-endian, so the highest byte is printed first; a negative byte
              // still prints as two hex digits.
              opCode = String.format("%02x%02x%02x%02x", bytes[3], bytes[2], bytes[1], bytes[0]);
              newPc &= ~0x1;
          } else {
              opCode = String.format("%02x%02x", bytes[1], bytes[0]);
          }

          // The instruction keeps the address it was decoded at; the state then moves to newPc for
          // the next call.
          Instruction instruction = new Instruction(cState.getPc(), newPc, e, opCode, packet, cache);
          cState.setPc(newPc);

          return instruction;
      default:
          throw new IllegalStateException("Decoding of instruction set " + cState.getInstructionSet().toString() + " not implemented");
      }
  }

  public void save(IMemento memento) {
      cache.save(memento);

  }

  public InstructionCache getInstructionCache() {
      return cache;
  }
}

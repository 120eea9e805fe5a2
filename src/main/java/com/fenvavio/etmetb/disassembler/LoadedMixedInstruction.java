/*
 * Holds a source file name, a line number and the instructions for that line as a
 * mixed-instruction entry, rebuilt from a saved memento or built from values given directly. When
 * loading from a memento, each instruction child is found by its address in a map of records. That
 * map must already be filled, so the instruction records have to be loaded before the mixed
 * entries that refer to them.
 */
package com.fenvavio.etmetb.disassembler;

import java.util.Map;

import org.eclipse.cdt.dsf.debug.service.IInstruction;
import org.eclipse.cdt.dsf.debug.service.IMixedInstruction;
import org.eclipse.ui.IMemento;

/**
* Keep information about an IMixedInstruction.  This instance is the loaded version
* of a Mixed Instruction.
*/
public class LoadedMixedInstruction implements IMixedInstruction {

   /**
    * XML tag root
    */
   public static final String TAG_MIXED_ROOT = "Mix";

   /**
    * XML filename tag
    */
   public static final String TAG_FILENAME = "fn";

   /**
    * XML line tag
    */
   public static final String TAG_LINE_NUMBER = "ln";


   private final String filename;
   private final int lineNumber;
   private final IInstruction instructions[];

   public LoadedMixedInstruction(IMemento memento, Map<Integer, InstructionRecord> map) {
       // Load memento and file name
       assert memento != null;
       assert TAG_MIXED_ROOT.equals(memento.getType()) : "Wrong memento type!";
       filename = memento.getString(TAG_FILENAME);
       lineNumber = memento.getInteger(TAG_LINE_NUMBER);

       // Load the instructions in a loop
       IMemento[] instIds = memento.getChildren(LoadedIInstruction.TAG_INSTRUCTION);
       instructions = new IInstruction[instIds.length];

       for (int i=0; i<instIds.length; i++) {
           // Each child stores only an address; the full instruction comes from the shared map, so
           // every address stored here must be a key in that map before this constructor runs.
           Integer ins = instIds[i].getInteger(LoadedIInstruction.TAG_PC);

           InstructionRecord iR = map.get(ins);

           instructions[i] = iR.getInstruction();
       }
   }

   public LoadedMixedInstruction(String filename, int lineNumber, IInstruction[] instructions) {
    super();
    this.filename = filename;
    this.lineNumber = lineNumber;
    this.instructions = instructions;
}

@Override
public String getFileName() {
    return filename;
}

@Override
public int getLineNumber() {
    return lineNumber;
}

@Override
public IInstruction[] getInstructions() {
    return instructions;
}


}

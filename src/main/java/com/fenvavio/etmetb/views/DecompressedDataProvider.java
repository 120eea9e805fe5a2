/*
 * Fills rows of a trace instruction table. For a row index it takes the light instruction entry
 * (pc and atom) from the decompressed data, gets the full instruction record from the data's
 * cache, and formats twelve column strings. instructionUpdate tries the cache synchronously and
 * sets the row text at once. When that lookup returns null, it falls back to
 * asyncInstructionUpdate, which requests the record and applies the text later on the UI thread.
 * Both paths format rows with instructionToColumns, so the column order is defined in one place.
 */
package com.fenvavio.etmetb.views;

import com.fenvavio.etmetb.constants.Atom;
import com.fenvavio.etmetb.decompress.TimeStampPacket;
import com.fenvavio.etmetb.disassembler.DecompressedData;
import com.fenvavio.etmetb.disassembler.InstructionLite;
import com.fenvavio.etmetb.disassembler.InstructionRecord;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TableItem;

//------------------------------------------------------------------------------
public class DecompressedDataProvider {
//------------------------------------------------------------------------------
  private DecompressedDataProvider() {
    // Non-instantiable class
  }

  /**
   * Returns before the row is filled; the text is set later on the UI thread once the record
   * arrives.
   */
  public static void asyncInstructionUpdate(final DecompressedData data,final int index,final TableViewer viewer,final TableItem item) {
    // index must be a valid position in the instruction array; it is also the row number shown in
    // the first column.
    final InstructionLite lite = data.getInstructions()[index];

    // b) get instruction record - may be in cache
    data.getCache().getInstructionRecord(lite.getPc(), new DataRequestMonitor<InstructionRecord>(ImmediateExecutor.getInstance(), null) {
      @Override
      protected void handleCompleted() {
        // This handler runs after every completion, and only a non-null record leads to a row
        // update.
        super.handleCompleted();
        // c) create string
        if(viewer.getTable ().isDisposed())
          return;

        InstructionRecord record = getData();
        if(record== null)
          return; // nothing to display
        Atom atom = lite.getAtom();
        int pc = lite.getPc();

        // The formatting happens on the completing thread; only setText is posted to the UI
        // thread.
        final String[] columnEntries =instructionToColumns(record,data,index,atom,pc);

        Display.getDefault ().asyncExec(new Runnable() {
          @Override
          public void run() {
            // d) update display, unless the row went with the table or a rebuild since the check above
            if(!item.isDisposed())
              item.setText(columnEntries);
          }});

      }

      @Override
      public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RM to update table item ");
        builder.append(index);
        return builder.toString();
      }
    });

  }

  /**
   * Builds twelve strings in this order: index, elapsed time, pc, instruction, pack info, atom,
   * opcode, arguments, offset, function, source file and line. Any part the record lacks shows
   * "???".
   */
  public static String[] instructionToColumns(InstructionRecord record, final DecompressedData data, final int index, Atom atom, int pc) {
    assert(record != null) : "Must be passed non-null instruction record";

    String record_func_name;
    String record_func_args;
    String record_opcode;
    String record_instruction;
    String record_offset;

    String sourcename;
    String sourceLineNumer;

    String packInfoString = data.getPackInfoString(index);
    String elapsed = "";

    TimeStampPacket timeStamp = data.getTimeStamp(index);

    // File and line stay "???" when the record has no mixed source entry.
    sourcename = "???";
    sourceLineNumer = "???";
    if(record.getMixedInstruction() != null) {
      sourcename = record.getMixedInstruction().getFileName();
      sourceLineNumer = Integer.toString(record.getMixedInstruction().getLineNumber());
    }

    record_func_name = "???";
    record_func_args = "???";
    record_instruction = "???";
    record_opcode = "???";
    record_offset = "???";
    if(record.getInstruction() != null) {
      record_func_name = record.getInstruction().getFuntionName();
      record_func_args = record.getInstruction().getArgs();
      record_opcode = record.getInstruction().getOpcode();
      // The offset is bare hex without a prefix: an offset of 28 gives "1c".
      record_offset = Long.toHexString(record.getInstruction().getOffset());
      record_instruction = record.getInstruction().getInstruction();
    }
    // Elapsed time is this row's timestamp minus the first timestamp of the data. For example,
    // 1500 and 1000 give "500". Rows without a timestamp leave the column empty.
    if(timeStamp != null)
      elapsed = Long.toString(timeStamp.getTimestamp()  - data.getFirstTimeStamp().getTimestamp());
    // The pc is shown as eight zero-padded hex digits, so 0x8000 becomes "0x00008000".
    return new String[] {
        String.format("%d",index),
        elapsed,
        String.format("0x%08x",pc),
        record_instruction,
        packInfoString,
        atom.toString(),
        record_opcode,
        record_func_args,
        record_offset,
        record_func_name,
        sourcename,
        sourceLineNumer };
  }


  /**
   * Sets the row text directly when the record can be had synchronously, so it must be called on
   * the UI thread. Otherwise it hands the row to the async path.
   */
  public static void instructionUpdate(final DecompressedData data,final int index,final TableViewer viewer,final TableItem item) {
    final InstructionLite lite = data.getInstructions()[index];

    // b) get instruction record - may be in cache

    InstructionRecord record =  data.getCache().getInstructionRecordSync(lite.getPc());
    // When the synchronous lookup returns null, the async request fetches the record and fills the
    // row later.
    if(record != null) {
      Atom atom = lite.getAtom();
      int pc = lite.getPc();
      final String[] columnEntries =instructionToColumns(record,data,index,atom,pc);
      // This is a direct SWT call, which needs the UI thread.
      item.setText(columnEntries);
    }else {
      asyncInstructionUpdate(data,index,viewer,item);
    }

  }

}

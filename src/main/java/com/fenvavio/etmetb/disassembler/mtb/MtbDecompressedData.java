/*
 * Rebuilds the executed instruction stream from MTB trace packets. decompressPackets pairs each
 * trace packet with the one before it, and traceInstructions turns each pair into the run of
 * addresses between them, numbering instructions in order and recording each address in
 * fInstructionSet. Packets that are not MtbTracePacket are skipped. Exception returns and sequence
 * starts add no instructions; addInfoToInstruction instead attaches a message to the index the
 * next instruction will take.
 */
package com.fenvavio.etmetb.disassembler.mtb;

import com.fenvavio.etmetb.constants.Atom;
import com.fenvavio.etmetb.decompress.InfoPacket;
import com.fenvavio.etmetb.decompress.Packet;
import com.fenvavio.etmetb.decompress.mtb.MtbTracePacket;
import com.fenvavio.etmetb.disassembler.DecompressedData;
import com.fenvavio.etmetb.disassembler.DisInstructionCache;
import com.fenvavio.etmetb.disassembler.InstructionLite;
import com.fenvavio.etmetb.disassembler.InstructionPacketInfo;
import com.fenvavio.etmetb.disassembler.ThumbDecode;

import java.util.ArrayList;
import java.util.List;

public class MtbDecompressedData extends DecompressedData {

    public MtbDecompressedData(DisInstructionCache instructionCache,
            List<Packet> packets) {
        super(instructionCache, packets);
    }

    @Override
    protected InstructionLite[] decompressPackets() {
        // seq is the index the next traced instruction will get; it is threaded through every
        // traceInstructions call so numbering stays continuous across packet pairs.
        int seq = 0;
        MtbTracePacket previousPacket = null;
        MtbTracePacket lastI = null;
        List<InstructionLite> instructions = new ArrayList<>();
        for (Packet packet : fPackets) {
            if (packet instanceof MtbTracePacket) {
                // The first trace packet only opens the first pair, so a single packet yields no
                // instructions.
                if (previousPacket == null) {
                    previousPacket = (MtbTracePacket) packet;
                    continue;
                } 
               
                lastI = previousPacket;
                previousPacket = (MtbTracePacket) packet;
                seq = traceInstructions(lastI, previousPacket, seq, instructions);
            }
        }
        obtainAllInstructions();
        return instructions.toArray(new InstructionLite[instructions.size()]);

    }

    protected int traceInstructions(MtbTracePacket packet, MtbTracePacket nextPacket, int num, List<InstructionLite> executedInstructions) {
        //an atomic state packet returning to the same address marks an exception return
        if (nextPacket.isAtomicState()) {
            if (packet.getDestinationAddress() == nextPacket
                    .getSourceAddress()) {
                // num is the index the next added instruction will take, so the message lands on
                // that coming instruction.
                addInfoToInstruction(num, getExceptionReturnMessage(packet
                        .getDestinationAddress()));
                return num;
            }
        }
        if (nextPacket.isStartPacket()) {
            //ignore, as we already know the hit address
            return num;
        } else if (packet.isStartPacket()) {
            addInfoToInstruction(num, "Start of sequence"); //$NON-NLS-1$
        }
        int pc = packet.getDestinationAddress();
        // The range includes the next packet's source: with destination 0x100 holding a 16-bit
        // instruction and a 32-bit one at 0x102, a source of 0x102 adds 0x100 and 0x102, then
        // stops at 0x106.
        while (pc <= nextPacket.getSourceAddress()) {
            executedInstructions.add(new InstructionLite(pc,
                    Atom.U, num++));
            fInstructionSet.add(Integer.valueOf(pc));
            // The step depends on decoding the cached instruction word at pc.
            pc += ThumbDecode.is32bit(fCache.get(pc)) ? 4 : 2;
        }
        return num;
    }

    private String getExceptionReturnMessage(int destinationAddress) {
        // Forcing bit 0 on and keeping the low four bits maps 0xFFFFFFF8 to 0b1001, so even and
        // odd forms of a pattern select the same entry; other nibbles give the generic text.
        switch (0x0000000f & (destinationAddress | 1)) {
        case 0b0001:
            return ExceptionReturn.B0001.description;
        case 0b1001:
            return ExceptionReturn.B1001.description;
        case 0b1101:
            return ExceptionReturn.B1101.description;
        default:
            return "Exception"; //$NON-NLS-1$
        }
    }

    protected void addInfoToInstruction(int instructionIndex, String message) {
        assert (instructionIndex >= 0) : "Index needs to be non negative."; //$NON-NLS-1$
        //Need to create InstructionPacketInfo for the independent executedInstructions. 
        //InstructionPacketInfo doesn't have a default constructor so create it with String
        InfoPacket infoPacket = new InfoPacket(new byte[1], 0, null, message);
        Packet[] packets;
        // Messages accumulate: existing packets are copied into an array one longer and the new
        // InfoPacket takes the last slot.
        if(fInstPacketInfos.containsKey(instructionIndex)){
            //Already has packets, can't overwrite
            Packet[] fromMap = fInstPacketInfos.get(instructionIndex).getPackets();
            packets = new Packet[fromMap.length + 1];
            System.arraycopy(fromMap, 0, packets, 0, fromMap.length);
        }
        else{
            //Need to create a new array
            packets = new Packet[1];
        }
        packets[packets.length-1] = infoPacket;
        fInstPacketInfos.put(instructionIndex, new InstructionPacketInfo(packets));
    }

}

/*
 * Wraps the array of trace packets tied to one instruction and builds a text summary of them on
 * the first toString call, then returns that stored text on later calls.
 */
package com.fenvavio.etmetb.disassembler;

import com.fenvavio.etmetb.decompress.Packet;

/**
 * Class holding information about instruction packet information
 * associated with an instruction.
 */
public class InstructionPacketInfo {

    private Packet[] fPackets;

    private String description;

    public InstructionPacketInfo(Packet[] packets) {
        this.fPackets = packets;
        this.description = null;
    }

    public Packet[] getPackets(){
        return fPackets;
    }

    /**
    * Print a short string representation.
    */
    @Override
    public String toString() {
        // cache value
        if (description != null) {
            return description;
        }

        // With exactly one packet its own text is used; otherwise, including an empty array, each
        // packet is followed by "; ", so two packets give "A; B; " and none give an empty string.
        if (fPackets.length != 1) {
            StringBuffer info = new StringBuffer();

            for (Packet packet: fPackets) {
                info.append(packet.toString());
                info.append("; ");
            }

            description = info.toString();
        }
        else {
            description = fPackets[0].toString();
        }

        return description;
    }
}

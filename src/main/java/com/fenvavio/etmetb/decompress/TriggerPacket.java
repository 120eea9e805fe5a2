/*
 * Wraps the packet base at the given offset, then calls simplePacket with a fixed code and label.
 */
package com.fenvavio.etmetb.decompress;

public class TriggerPacket extends Packet {

	TriggerPacket(byte[] data, int offset, State state) {
		super(data, offset, state);
		simplePacket(12, "TriggerPacket");
	}

}

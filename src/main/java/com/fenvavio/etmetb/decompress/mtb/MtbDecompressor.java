/*
 * Turns a raw MTB buffer into one MtbTracePacket for each 8 bytes, reporting one unit of progress
 * per packet. Every packet is built with the State given at construction. The packets list and
 * data are fields of Decompressor, and each decompress call replaces them.
 */
package com.fenvavio.etmetb.decompress.mtb;

import com.fenvavio.etmetb.decompress.Decompressor;
import com.fenvavio.etmetb.decompress.Packet;
import com.fenvavio.etmetb.decompress.State;

import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Cuts an MTB buffer (oldest packet first) into MtbTracePackets. The executed instructions are
 * rebuilt from the packets later, by MtbDecompressedData.
 */
public class MtbDecompressor extends Decompressor {

	private final State state;

	public MtbDecompressor(State state) {
		this.state = state;
		packets = new ArrayList<Packet>();
	}

	/**
	 * Replaces the packets with those of data; a trailing part shorter than a packet is dropped.
	 */
	@Override
	public void decompress(byte[] data, IProgressMonitor monitor) {
		super.decompress(data, monitor);
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		this.data = data;
		// Sized to the number of whole packets; a 20-byte buffer, for example, gives 2 packets and
		// drops 4 bytes.
		packets = new ArrayList<Packet>(data.length / MtbTracePacket.SIZE);
		try {
			monitor.beginTask("processing data", data.length / MtbTracePacket.SIZE);
			int offset = 0;
			// Stops before a packet that would run past the end, so a packet never reads outside
			// data.
			while (offset + MtbTracePacket.SIZE <= data.length) {
				MtbTracePacket packet = new MtbTracePacket(data, offset, state);
				packets.add(packet);
				// The packet reports where it ended, so the step size lives in MtbTracePacket.
				offset = packet.getOffset();
				monitor.worked(1);
			}
		} finally {
			// In finally so the monitor is closed even when building a packet throws.
			monitor.done();
		}
	}
}

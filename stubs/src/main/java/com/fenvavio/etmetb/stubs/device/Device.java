// Stand-in for the target board and its debug probe: a Cortex-M core with its trace hardware (see Board)
// that GDB debugs over the GDB remote serial protocol on a loopback port. The core does not execute:
// "continue" runs until GDB interrupts, a step stops at once.
package com.fenvavio.etmetb.stubs.device;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Serves one GDB connection at a time on 127.0.0.1. It answers qSupported, ?, g/G, m/M, c/s and vCont
 * (with the interrupt byte), k/D, and every other packet empty so that GDB falls back to these.
 */
public class Device {

	private final Board fBoard;
	private final ServerSocket fServer;
	private volatile Socket fSocket;

	private Device(Board board) throws IOException {
		fBoard = board;
		fServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	}

	/**
	 * Starts a device on a free loopback port.
	 *
	 * @param layout GENERIC_M3, GENERIC_M4, NXP_M0_PLUS or FREESCALE_M0_PLUS
	 * @param traceFile hex bytes that fill the trace buffer, or null for an empty buffer
	 */
	public static Device start(String layout, File traceFile) throws IOException {
		Device device = new Device(new Board(layout, traceFile));
		Thread thread = new Thread(device::serve, "Device " + layout + " on port " + device.getPort());
		thread.setDaemon(true);
		thread.start();
		return device;
	}

	public int getPort() {
		return fServer.getLocalPort();
	}

	public void stop() {
		try {
			fServer.close();
			Socket socket = fSocket;
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private void serve() {
		while (!fServer.isClosed()) {
			try (Socket socket = fServer.accept()) {
				fSocket = socket;
				session(new BufferedInputStream(socket.getInputStream()), socket.getOutputStream());
			} catch (IOException e) {
				// the connection ended, or the device was stopped
			}
		}
	}

	private void session(InputStream in, OutputStream out) throws IOException {
		fBoard.reset();
		boolean running = false;
		String packet;
		// Acknowledgements from GDB are skipped, and a packet is never resent.
		while ((packet = readPacket(in, out)) != null) {
			String reply;
			if (packet.equals("\003")) {
				if (!running)
					continue;
				running = false;
				fBoard.stopped();
				reply = "S02";
			} else {
				if (packet.startsWith("vCont;"))	// the first action serves every thread: the core has one
					packet = packet.substring(6, 7).toLowerCase();
				char command = packet.isEmpty() ? ' ' : packet.charAt(0);
				String args = packet.isEmpty() ? "" : packet.substring(1);
				if (command == 'c' || command == 'C') {
					running = true;
					continue;
				}
				if (command == 'k')
					return;
				reply = handle(command, args);
			}
			send(out, reply);
			if (packet.startsWith("D"))
				return;
		}
	}

	private String handle(char command, String args) {
		try {
			switch (command) {
				case 'v':
					return args.equals("Cont?") ? "vCont;c;C;s;S" : "";
				case 'q':
					return args.startsWith("Supported") ? "PacketSize=4000;vContSupported+" : "";
				case '?':
					return "S05";
				case 's':
				case 'S':
					fBoard.stopped();
					return "S05";
				case 'D':
					return "OK";
				case 'g':
					StringBuilder regs = new StringBuilder();
					for (int r : fBoard.fRegs)
						regs.append(hex(new byte[] { (byte) r, (byte) (r >> 8), (byte) (r >> 16), (byte) (r >> 24) }));
					return regs.toString();
				case 'G':
					byte[] values = unhex(args);
					for (int i = 0; i + 4 <= values.length && i / 4 < fBoard.fRegs.length; i += 4)
						fBoard.fRegs[i / 4] = (values[i] & 0xFF) | (values[i + 1] & 0xFF) << 8 | (values[i + 2] & 0xFF) << 16 | values[i + 3] << 24;
					return "OK";
				case 'm': {
					String[] a = args.split(",");
					return hex(fBoard.readBytes((int) Long.parseLong(a[0], 16), Integer.parseInt(a[1], 16)));
				}
				case 'M': {
					String[] a = args.split("[,:]");
					fBoard.writeBytes((int) Long.parseLong(a[0], 16), a.length > 2 ? unhex(a[2]) : new byte[0]);
					return "OK";
				}
				default:
					return "";
			}
		} catch (RuntimeException e) {
			return "E01";
		}
	}

	/** The next packet's data (acknowledged), "\003" for an interrupt, or null when the connection ends. */
	private static String readPacket(InputStream in, OutputStream out) throws IOException {
		int c;
		while ((c = in.read()) != -1) {
			if (c == 3)
				return "\003";
			if (c != '$')
				continue;	// '+' and '-' acknowledgements
			StringBuilder data = new StringBuilder();
			while ((c = in.read()) != '#') {
				if (c == -1)
					return null;
				data.append((char) c);
			}
			// The two checksum digits are dropped unread and '+' is always sent back. A real
			// remote-protocol server checks the checksum and answers '-' to ask for the packet
			// again on a mismatch.
			in.read();
			in.read();
			out.write('+');
			out.flush();
			return data.toString();
		}
		return null;
	}

	private static void send(OutputStream out, String data) throws IOException {
		int sum = 0;
		for (int i = 0; i < data.length(); i++)
			sum += data.charAt(i);
		out.write(String.format("$%s#%02x", data, sum & 0xFF).getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	private static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes)
			s.append(String.format("%02x", b & 0xFF));
		return s.toString();
	}

	private static byte[] unhex(String s) {
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}
}

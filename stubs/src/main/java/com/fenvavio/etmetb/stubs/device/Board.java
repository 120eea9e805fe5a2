// Stand-in for the target board's memory system: a sparse little-endian memory with, per layout, the
// Cortex-M ROM table, the CoreSight ID blocks and the ETM/ETB/DWT/ITM or MTB/MTB-DWT registers that the
// plug-in detects, programs and reads. The trace buffer holds the bytes of a trace file, never made up.
package com.fenvavio.etmetb.stubs.device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers and memory change only through the debugger's writes: enabling ETB capture adds
 * nothing to the RAM and never moves RWP, and no trace is produced. Real trace hardware writes its
 * captured trace and advances the write pointer on its own while the core runs.
 */
class Board {

	private static final int ROM = 0xE00FF000, ITM = 0xE0000000, DWT = 0xE0001000, ETM = 0xE0041000,
			ETB = 0xE0042000, FUNNEL = 0xE0043000;
	/** ETB RAM depth in words. */
	private static final int ETB_DEPTH = 1024;
	/** NXP's CREG_ETBCFG: while it is 1, the ETB RAM is also readable at ETB_ALIAS. */
	private static final int CREG_ETBCFG = 0x40043128, ETB_ALIAS = 0x2000C000;
	/** Size of the MTB's SRAM in bytes. */
	private static final int MTB_SRAM_SIZE = 4096;

	/** Memory words by word address; a word never written reads 0. */
	private final Map<Integer, Integer> fWords = new HashMap<>();
	/** Bits of a word that writes do not change (ID registers, read-only fields, unimplemented bits). */
	private final Map<Integer, Integer> fReadOnly = new HashMap<>();

	/** r0-r15 and xPSR, as GDB's Cortex-M register description orders them. */
	final int[] fRegs = new int[17];

	private int[] fEtbRam;
	private int fRrp, fRwp;
	private boolean fFull;

	/** MTB base, -1 when the layout has none. */
	private int fMtb = -1;
	private int fPointerMask;

	Board(String layout, File traceFile) throws IOException {
		byte[] trace = traceFile == null ? new byte[0] : readTrace(traceFile);
		switch (layout) {
			case "GENERIC_M3":
			case "GENERIC_M4":
				boolean m4 = layout.endsWith("M4");
				romTable(m4 ? 0x4C4 : 0x4C3, 0xFFF0F003, 0xFFF02003, 0xFFF03003, 0xFFF01003, 0xFFF41003, 0xFFF42003);
				dwt(DWT, 0x002, 0x3B, 4, 0x40000000, 4);
				idBlock(ITM, 0x001, 0xE, 0x3B, 4);
				fixed(ITM + 0xE80, 0, 1 << 23);				// TCR.BUSY reads 0
				etm(m4 ? 0x925 : 0x924, m4 ? 0x4114F250 : 0x4114F243);
				etb(trace);
				idBlock(FUNNEL, 0x908, 9, 0x3B, 4);
				fixed(FUNNEL + 0xFE8, 0x1B);		// the funnel is revision 1
				fixed(FUNNEL + 0xFC8, 0x28);
				break;
			case "NXP_M0_PLUS":
				m0Plus();
				mtb(0x14000000, 0x10000000, 0, 0xFF8, trace);
				break;
			case "FREESCALE_M0_PLUS":
				m0Plus();
				// The SRAM is split around 0x20000000: a quarter below, three quarters above; pointer offset 0 is 0x20000000.
				mtb(0xF0000000, 0x20000000 - MTB_SRAM_SIZE / 4, MTB_SRAM_SIZE / 4, 0x1FF8, trace);
				dwt(0xF0001000, 0x000, 0x0E, 0, 0x2F000000, 2);
				fixed(0xF0001000 + 0xFE8, 0x08);	// the MTB-DWT is revision 0
				fixed(0xF0001000 + 0xFC8, 0x4);
				fixed(0xF0001000 + 0x200, 0x20000000, 0xF0000000);	// TBCTRL.NUMCOMP = 2
				break;
			default:
				throw new IllegalArgumentException("Unknown device layout " + layout);
		}
	}

	private void m0Plus() {
		romTable(0x4C0, 0xFFF0F003, 0xFFF02003, 0xFFF03003);
		dwt(DWT, 0x00A, 0x3B, 4, 0x20000000, 2);
	}

	/** The core's ROM table at 0xE00FF000 with the given entries, ended by a zero entry. */
	private void romTable(int part, int... entries) {
		for (int i = 0; i <= entries.length; i++)
			fixed(ROM + 4 * i, i < entries.length ? entries[i] : 0);
		fixed(ROM + 0xFCC, 1);	// MEMTYPE: system memory is on the bus
		idBlock(ROM, part, 1, 0x3B, 4);
	}

	/** The CoreSight management registers of a component: lock status, peripheral and component IDs. */
	private void idBlock(int base, int part, int componentClass, int jep106, int continuation) {
		// In this stub no component has a working lock, so every register write takes effect. A
		// real CoreSight component that implements the lock ignores register writes until software
		// unlocks it through LAR.
		fixed(base + 0xFB0, 0);		// LAR: there is no lock, writes are ignored
		fixed(base + 0xFB4, 0);		// LSR: no lock model, so nothing blocks a write
		fixed(base + 0xFD0, continuation);
		fixed(base + 0xFE0, part & 0xFF);
		fixed(base + 0xFE4, (jep106 & 0xF) << 4 | part >> 8);
		fixed(base + 0xFE8, 0x38 | jep106 >> 4);	// revision 3, JEDEC code used
		fixed(base + 0xFF0, 0x0D);
		fixed(base + 0xFF4, componentClass << 4);
		fixed(base + 0xFF8, 0x05);
		fixed(base + 0xFFC, 0xB1);
	}

	private void dwt(int base, int part, int jep106, int continuation, int ctrl, int comparators) {
		idBlock(base, part, base == DWT ? 0xE : 9, jep106, continuation);
		fixed(base, ctrl, 0xFF000000);			// CTRL: NUMCOMP and the NO* bits are read-only
		for (int n = 0; n < comparators; n++)
			fixed(base + 0x24 + 16 * n, 0, ~0x1F);	// MASKn keeps 5 bits
	}

	private void etm(int part, int etmidr) {
		idBlock(ETM, part, 9, 0x3B, 4);
		fWords.put(ETM, 0x411);				// ETMCR after reset: powered down, programming
		fixed(ETM + 0x004, 0x8C802000);		// ETMCCR
		fixed(ETM + 0x014, 0x00020D09);		// ETMSCR
		fixed(ETM + 0x02C, 0, ~0xFF);		// FFLR keeps bits 7:0
		fixed(ETM + 0x1E0, 0x400);			// SYNCFR, not settable
		fixed(ETM + 0x1E4, etmidr);
		fixed(ETM + 0x1E8, 0x08141800);		// ETMCCER
	}

	/**
	 * The ETB and its RAM, filled with the trace. A capture ends with the formatter's flush of one
	 * 16-byte frame, so RWP points 4 words past the last trace word (the plug-in reads RWP - 4 words).
	 */
	private void etb(byte[] trace) {
		idBlock(ETB, 0x907, 9, 0x3B, 4);
		fixed(ETB + 0x004, ETB_DEPTH);		// RDP
		fixed(ETB + 0x008, 32);				// RAM width
		fEtbRam = new int[ETB_DEPTH];
		int words = (trace.length + 3) / 4;
		for (int i = 0; i < trace.length; i++) {
			int w = i / 4 % ETB_DEPTH, shift = 8 * (i % 4);
			fEtbRam[w] = fEtbRam[w] & ~(0xFF << shift) | (trace[i] & 0xFF) << shift;	// newer bytes replace older
		}
		fFull = words >= ETB_DEPTH;
		fRwp = words == 0 ? 0 : (words + 4) % ETB_DEPTH;
	}

	/**
	 * An MTB at base whose buffer offset r is the SRAM byte at sram + ((r + skew) mod size); the
	 * trace's whole 8-byte packets fill the buffer from offset 0 and POSITION points after the last.
	 */
	private void mtb(int base, int sram, int skew, int pointerMask, byte[] trace) {
		idBlock(base, 0x932, 9, 0x3B, 4);
		fMtb = base;
		fPointerMask = pointerMask;
		int end = trace.length & ~7;
		for (int i = 0; i < end; i++)
			writeByte(sram + ((i + skew) & (MTB_SRAM_SIZE - 1)), trace[i]);
		fixed(base, (end & (MTB_SRAM_SIZE - 1)) | (end >= MTB_SRAM_SIZE ? 4 : 0), ~(pointerMask | 4));
		fWords.put(base + 4, Integer.numberOfTrailingZeros(MTB_SRAM_SIZE) - 4);	// MASTER.MASK: the whole SRAM
		fixed(base + 0xC, sram);			// BASE
	}

	private void fixed(int address, int value) {
		fixed(address, value, 0xFFFFFFFF);
	}

	private void fixed(int address, int value, int readOnlyBits) {
		fWords.put(address, value);
		fReadOnly.put(address, readOnlyBits);
	}

	private boolean etbAlias(int address) {
		return fEtbRam != null && peek(CREG_ETBCFG) == 1
				&& address - ETB_ALIAS >= 0 && address - ETB_ALIAS < 4 * ETB_DEPTH;
	}

	/** The stored word, without a register's read side effects. */
	int peek(int address) {
		return fWords.getOrDefault(address, 0);
	}

	/** Reads the word at a word address as the debugger would. */
	int read(int address) {
		if (fEtbRam != null) {
			switch (address - ETB) {
				case 0x00C:		// STS: Full, AcqComp while capture is off, FtEmpty
					return (fFull ? 1 : 0) | ((peek(ETB + 0x020) & 1) == 0 ? 4 : 0) | 8;
				case 0x010:		// RRD gives the RAM word at RRP and advances RRP
					int value = fEtbRam[fRrp];
					fRrp = (fRrp + 1) % ETB_DEPTH;
					return value;
				case 0x014:
					return fRrp;
				case 0x018:
					return fRwp;
				case 0x300:		// FFSR.FtStopped while capture is off
					return (peek(ETB + 0x020) & 1) == 0 ? 2 : 0;
				default:
					if (etbAlias(address))
						return fEtbRam[(address - ETB_ALIAS) / 4];
			}
			if (address == ETM + 0x010)	// ETMSR bit 1 follows ETMCR.ETMProgramming (bit 10)
				return (peek(address) & ~2) | (peek(ETM) >> 9 & 2);
		}
		return peek(address);
	}

	/** Writes the word at a word address; read-only bits keep their value. */
	void write(int address, int value) {
		Integer readOnly = fReadOnly.get(address);
		if (readOnly != null)
			value = (value & ~readOnly) | (peek(address) & readOnly);
		if (fEtbRam != null) {
			if (address == ETB + 0x014) {
				fRrp = Integer.remainderUnsigned(value, ETB_DEPTH);
				return;
			}
			if (address == ETB + 0x018) {
				fRwp = Integer.remainderUnsigned(value, ETB_DEPTH);
				fFull = false;
				return;
			}
			if (etbAlias(address)) {
				fEtbRam[(address - ETB_ALIAS) / 4] = value;
				return;
			}
		}
		fWords.put(address, value);
	}

	/** The core has stopped: an MTB set to auto-halt at its watermark requests the halt (MASTER.HALTREQ). */
	void stopped() {
		// The stub checks the watermark only when the core stops, and POSITION never moves because
		// nothing executes. A real MTB advances POSITION as the core branches and raises the halt
		// request once it reaches the watermark.
		if (fMtb == -1)
			return;
		int flow = peek(fMtb + 8);
		if ((flow & 2) != 0 && Integer.compareUnsigned(peek(fMtb) & fPointerMask, flow & fPointerMask) >= 0)
			fWords.put(fMtb + 4, peek(fMtb + 4) | 1 << 9);
	}

	byte[] readBytes(int address, int length) {
		byte[] bytes = new byte[length];
		int word = 0;
		for (int i = 0; i < length; i++) {
			int a = address + i;
			if (i == 0 || (a & 3) == 0)
				word = read(a & ~3);
			bytes[i] = (byte) (word >> 8 * (a & 3));
		}
		return bytes;
	}

	void writeBytes(int address, byte[] bytes) {
		for (int i = 0; i < bytes.length;) {
			int a = address + i;
			if ((a & 3) == 0 && bytes.length - i >= 4) {
				write(a, (bytes[i] & 0xFF) | (bytes[i + 1] & 0xFF) << 8 | (bytes[i + 2] & 0xFF) << 16 | bytes[i + 3] << 24);
				i += 4;
			} else {
				writeByte(a, bytes[i++]);
			}
		}
	}

	private void writeByte(int address, byte b) {
		int shift = 8 * (address & 3);
		write(address & ~3, (peek(address & ~3) & ~(0xFF << shift)) | (b & 0xFF) << shift);
	}

	/** The core after reset: SP and PC from the vector table, Thumb state. */
	void reset() {
		java.util.Arrays.fill(fRegs, 0);
		fRegs[13] = peek(0);
		fRegs[15] = peek(4) & ~1;
		fRegs[16] = 0x01000000;
	}

	/** A trace file: hex bytes separated by white space; '#' starts a comment to the end of the line. */
	static byte[] readTrace(File file) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (String line : Files.readAllLines(file.toPath())) {
			int hash = line.indexOf('#');
			for (String token : (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+")) {
				if (token.isEmpty())
					continue;
				if (!token.matches("[0-9A-Fa-f]{1,2}"))
					throw new IOException(file + ": not a hex byte: " + token);
				bytes.write(Integer.parseInt(token, 16));
			}
		}
		return bytes.toByteArray();
	}
}

/*
 * Checks that ProfileController turns a trace of executed addresses into execution counts per file
 * and line. The DisInstructionCache is rebuilt from a memento rather than taken from a debugger.
 * offlineCache writes the layout that cache reads: Inst children for the addresses, and Mix
 * children that bind a file and line to their i addresses.
 */
package com.fenvavio.etmetb.decompress.profile;

import static org.junit.Assert.assertEquals;

import com.fenvavio.etmetb.constants.Atom;
import com.fenvavio.etmetb.disassembler.DisInstructionCache;
import com.fenvavio.etmetb.disassembler.InstructionLite;

import java.util.Map;
import java.util.TreeMap;

import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;
import org.junit.Test;

public class ProfileControllerTest {

	/** An offline cache knowing main.c line 10 at 0x100-0x102 and line 11 at 0x104. */
	private static DisInstructionCache offlineCache() {
		XMLMemento root = XMLMemento.createWriteRoot("capture");
		IMemento dis = root.createChild(DisInstructionCache.TAG_DISASSEMBLER_CACHE);
		for (String pc : new String[] { "100", "102", "104" }) {
			IMemento inst = dis.createChild("Inst");
			inst.putString("pc", pc);
			inst.putString("f", "main");
			inst.putString("of", "0");
			inst.putString("a", "");
			inst.putString("op", "nop");
		}
		IMemento line10 = dis.createChild("Mix");
		line10.putString("fn", "main.c");
		line10.putInteger("ln", 10);
		line10.createChild("i").putInteger("pc", 0x100);
		line10.createChild("i").putInteger("pc", 0x102);
		IMemento line11 = dis.createChild("Mix");
		line11.putString("fn", "main.c");
		line11.putInteger("ln", 11);
		line11.createChild("i").putInteger("pc", 0x104);
		return new DisInstructionCache(root, null);
	}

	@Test
	public void countsTracedInstructionsPerSourceLine() {
		int[] trace = { 0x100, 0x102, 0x100, 0x104, 0x200 }; // 0x200 has no source line
		InstructionLite[] insts = new InstructionLite[trace.length];
		for (int i = 0; i < trace.length; i++) {
			insts[i] = new InstructionLite(trace[i], Atom.U, i);
		}

		Map<String, Map<Integer, Integer>> counts = new ProfileController(insts, offlineCache()).getLineCounts();

		Map<Integer, Integer> mainC = new TreeMap<Integer, Integer>();
		mainC.put(10, 3);
		mainC.put(11, 1);
		// Map.equals compares entries only, so the TreeMap here matches whatever Map class
		// getLineCounts returns.
		assertEquals(Map.of("main.c", mainC), counts);
	}
}

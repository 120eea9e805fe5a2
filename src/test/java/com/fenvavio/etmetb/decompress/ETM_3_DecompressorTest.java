/*
 * Shows that ETM_3_Decompressor takes header 0x62 as a one-byte packet, so two such bytes give two
 * packets instead of one longer packet.
 */
package com.fenvavio.etmetb.decompress;

import static org.junit.Assert.assertEquals;

import com.fenvavio.etmetb.disassembler.InstructionCache;
import com.fenvavio.etmetb.disassembler.InstructionFactory;

import org.junit.Test;

public class ETM_3_DecompressorTest {

	@Test
	public void dataSuppressedHeader0x62IsOneBytePacket() {
		State state = new State();
		// A factory over a null cache is enough, because only the packet list is checked.
		state.setInstructionFactory(new InstructionFactory((InstructionCache) null));
		ETM_3_Decompressor decompressor = new ETM_3_Decompressor(state);

		decompressor.decompress(new byte[] { 0x62, 0x62 }, null);

		assertEquals(2, decompressor.getPackets().size());
		assertEquals(UnhandledPacket.class, decompressor.getPackets().get(0).getClass());
	}
}

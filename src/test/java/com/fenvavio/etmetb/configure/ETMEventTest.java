/*
 * Checks ETMEvent against ResBooleanFunction's bit layout: encoding from parts, decoding a raw
 * event, a memento round trip, and rejecting a two-resource function without B.
 */
package com.fenvavio.etmetb.configure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.fenvavio.etmetb.constants.resources.ResBooleanFunction;
import com.fenvavio.etmetb.constants.resources.ResourceIdentifier;

import org.eclipse.ui.XMLMemento;
import org.junit.Test;

public class ETMEventTest {

	@Test
	public void hardWiredEventsEncodeAlwaysTrueAndFalse() {
		assertEquals(0x6F, new ETMEvent(ResBooleanFunction.A, ResourceIdentifier.HARD_WIRED, null).getEvent());
		// NOT_A puts 0b001 at bit 14: 0x4000 | 0x6F = 0x406F.
		assertEquals(0x406F, new ETMEvent(ResBooleanFunction.NOT_A, ResourceIdentifier.HARD_WIRED, null).getEvent());

		ETMEvent never = new ETMEvent(0x406F);
		assertSame(ResBooleanFunction.NOT_A, never.getFunction());
		assertSame(ResourceIdentifier.HARD_WIRED, never.getResA());
		// B's field in 0x406F is 0, which ResourceIdentifier.decodeResource maps to null.
		assertNull(never.getResB());
	}

	@Test
	public void twoResourceEventSavesAndLoads() throws Exception {
		ETMEvent event = new ETMEvent(ResBooleanFunction.NOT_A_OR_B, ResourceIdentifier.COUNTER_1,
				ResourceIdentifier.ICE_WATCH_CMP_2);
		// function 0b110 [16:14], B = 0x21 [13:7], A = 0x40 [6:0]
		assertEquals((0b110 << 14) | (0x21 << 7) | 0x40, event.getEvent());

		XMLMemento memento = XMLMemento.createWriteRoot("config");
		event.save(memento);
		ETMEvent loaded = ETMEvent.load(memento);

		assertSame(ResBooleanFunction.NOT_A_OR_B, loaded.getFunction());
		assertSame(ResourceIdentifier.COUNTER_1, loaded.getResA());
		assertSame(ResourceIdentifier.ICE_WATCH_CMP_2, loaded.getResB());
	}

	@Test(expected = IllegalArgumentException.class)
	public void twoResourceFunctionWithoutResourceBIsRejected() {
		// A_AND_B reads B, so a null B must end in IllegalArgumentException.
		new ETMEvent(ResBooleanFunction.A_AND_B, ResourceIdentifier.HARD_WIRED, null).getEvent();
	}
}

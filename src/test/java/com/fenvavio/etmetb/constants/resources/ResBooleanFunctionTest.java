/*
 * Checks that ResBooleanFunction codes are its ordinals, and that ResourceIdentifier keeps
 * numbered resources in consecutive ordinals and decodes every code back to its member.
 */
package com.fenvavio.etmetb.constants.resources;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ResBooleanFunctionTest {

	@Test
	public void encodingFollowsDeclarationOrder() {
		// The dialogs select the function combo by ordinal.
		for (ResBooleanFunction f : ResBooleanFunction.values()) {
			assertSame(f, ResBooleanFunction.match(f.ordinal()));
		}
	}

	@Test
	public void unmatchedFunctionGivesNull() {
		// Values on both sides of the range give null rather than an exception.
		assertNull(ResBooleanFunction.match(8));
		assertNull(ResBooleanFunction.match(-1));
	}

	@Test
	public void numberedResourcesFollowEachOther() {
		// ConfigureETM indexes cachedValues() from each X_1 ordinal.
		ResourceIdentifier[] all = ResourceIdentifier.cachedValues();
		// COUNTER_1 + 3 must be COUNTER_4, so no other member may be declared between numbered
		// members.
		assertSame(ResourceIdentifier.COUNTER_4, all[ResourceIdentifier.COUNTER_1.ordinal() + 3]);
		assertSame(ResourceIdentifier.ICE_WATCH_CMP_8, all[ResourceIdentifier.ICE_WATCH_CMP_1.ordinal() + 7]);
		assertSame(ResourceIdentifier.CONTEXT_COMPARATOR_3, all[ResourceIdentifier.CONTEXT_COMPARATOR_1.ordinal() + 2]);
		for (ResourceIdentifier r : all) {
			// A round trip for every member also shows that no two members share a code; code 0
			// belongs to none.
			assertSame(r, ResourceIdentifier.decodeResource(r.getCode()));
		}
		assertNull(ResourceIdentifier.decodeResource(0));
	}
}

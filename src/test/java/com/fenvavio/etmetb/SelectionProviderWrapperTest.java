/*
 * Checks that a listener added to the wrapper follows it from one provider to the next and hears
 * each selection once. A list-backed provider sends an event on every setSelection.
 */
package com.fenvavio.etmetb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.Test;

public class SelectionProviderWrapperTest {

	/** A provider holding one selection. */
	private static class Provider implements ISelectionProvider {
		final List<ISelectionChangedListener> listeners = new ArrayList<ISelectionChangedListener>();
		ISelection selection;

		Provider(Object item) {
			selection = new StructuredSelection(item);
		}

		public void addSelectionChangedListener(ISelectionChangedListener l) {
			listeners.add(l);
		}

		public void removeSelectionChangedListener(ISelectionChangedListener l) {
			listeners.remove(l);
		}

		public ISelection getSelection() {
			return selection;
		}

		public void setSelection(ISelection s) {
			selection = s;
			// Iterates over a copy, so a listener that removes itself during the loop does not
			// disturb the iteration.
			for (ISelectionChangedListener l : new ArrayList<ISelectionChangedListener>(listeners)) {
				l.selectionChanged(new SelectionChangedEvent(this, s));
			}
		}
	}

	@Test
	public void listenersFollowTheCurrentProvider() {
		List<Object> seen = new ArrayList<Object>();
		SelectionProviderWrapper wrapper = new SelectionProviderWrapper();
		wrapper.addSelectionChangedListener(e -> seen.add(((StructuredSelection) e.getSelection()).getFirstElement()));
		Provider first = new Provider("a");
		Provider second = new Provider("b");

		wrapper.setSelectionProvider(first);
		wrapper.setSelection(new StructuredSelection("a2"));
		wrapper.setSelectionProvider(second);
		first.setSelection(new StructuredSelection("ignored"));
		second.setSelection(new StructuredSelection("b2"));

		// "a" comes from setting first, "a2" from the forwarded setSelection, "b" from the switch
		// to second, and "b2" from second; "ignored" is missing because the listener has already
		// left first.
		assertEquals(List.of("a", "a2", "b", "b2"), seen);
		// An empty list shows that the switch removed the listener from the old provider.
		assertTrue(first.listeners.isEmpty());
		assertEquals("b2", ((StructuredSelection) wrapper.getSelection()).getFirstElement());
	}
}

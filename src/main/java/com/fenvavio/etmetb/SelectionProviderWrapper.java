/*
 * Lets several viewers share one selection provider. The wrapper keeps its own list of listeners
 * and registers each one on whichever provider is current, so a listener added once hears every
 * provider set later. setSelectionProvider moves the listeners, stores the new provider and then
 * announces its selection. getSelection and setSelection forward to the current provider, with a
 * null provider giving an empty selection and a no-op.
 */
package com.fenvavio.etmetb;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * A view's selection provider that stands for whichever viewer is set on it, so a view with
 * several viewers can give the site one provider. Selection listeners added here are moved to
 * the current viewer whenever another one is set.
 */
public class SelectionProviderWrapper implements ISelectionProvider {

	/**
	 * The wrapper's own record of the listeners, kept while no provider is set so they can be
	 * registered on the next one. Adding a listener that is already held leaves a single entry.
	 */
	private final ListenerList<ISelectionChangedListener> fListeners = new ListenerList<>();

	private ISelectionProvider fProvider;

	/**
	 * Make provider the one this forwards to. The listeners leave the old provider for the new one
	 * and, when the provider changes, are told the new provider's selection.
	 */
	public void setSelectionProvider(ISelectionProvider provider) {
		// Setting the same provider again returns before anything is moved or sent, so listeners
		// are never told an unchanged selection.
		if (fProvider == provider) {
			return;
		}
		// Listeners are moved before fProvider is replaced, because the old provider is only
		// reachable through that field.
		for (ISelectionChangedListener l : fListeners) {
			if (fProvider != null) {
				fProvider.removeSelectionChangedListener(l);
			}
			if (provider != null) {
				provider.addSelectionChangedListener(l);
			}
		}
		fProvider = provider;
		// Runs after fProvider is set, so the selection is the new provider's, or
		// StructuredSelection.EMPTY when provider is null; the event names the wrapper as its
		// source.
		SelectionChangedEvent event = new SelectionChangedEvent(this, getSelection());
		for (ISelectionChangedListener l : fListeners) {
			l.selectionChanged(event);
		}
	}

	public ISelectionProvider getSelectionProvider() {
		return fProvider;
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		fListeners.add(listener);
		// Also registered on the current provider, so that a later setSelectionProvider can move
		// it along.
		if (fProvider != null) {
			fProvider.addSelectionChangedListener(listener);
		}
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		fListeners.remove(listener);
		if (fProvider != null) {
			fProvider.removeSelectionChangedListener(listener);
		}
	}

	/**
	 * The current provider's selection; empty when there is none.
	 */
	@Override
	public ISelection getSelection() {
		return fProvider == null ? StructuredSelection.EMPTY : fProvider.getSelection();
	}

	/**
	 * Passed to the current provider; ignored when there is none.
	 */
	@Override
	public void setSelection(ISelection selection) {
		if (fProvider != null) {
			fProvider.setSelection(selection);
		}
	}
}

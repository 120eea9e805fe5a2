/*
 * Checks that AddTriggerAction puts its marker on the editor line of the last ruler click. Dynamic
 * proxies fake the workbench objects: the editor's input wraps a file whose createMarker returns a
 * marker that records every setAttribute call.
 */
package com.fenvavio.etmetb.easyEtb.actions;

import static org.junit.Assert.assertEquals;

import com.fenvavio.etmetb.manager.EtmEtbManager;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.Test;

public class AddTriggerActionTest {

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
		// The handlers' null answers only suit methods that return objects; a proxied method
		// returning a primitive must be answered, as getLineOfLastMouseButtonActivity is, because
		// a null there throws NullPointerException.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
	}

	@Test
	public void markerGoesOnTheClickedLine() {
		Map<String, Object> attributes = new HashMap<String, Object>();
		IMarker marker = proxy(IMarker.class, (p, m, a) -> {
			if (m.getName().equals("setAttribute")) {
				attributes.put((String) a[0], a[1]);
			}
			return null;
		});
		IFile file = proxy(IFile.class, (p, m, a) -> m.getName().equals("createMarker") ? marker : null);
		FileEditorInput input = new FileEditorInput(file);
		ITextEditor editor = proxy(ITextEditor.class, (p, m, a) -> m.getName().equals("getEditorInput") ? input : null);
		// the ruler's 0-based line 9 is the editor's line 10
		IVerticalRulerInfo ruler = proxy(IVerticalRulerInfo.class, (p, m, a) -> m.getName().equals("getLineOfLastMouseButtonActivity") ? 9 : null);

		new AddTriggerAction(editor, ruler, EtmEtbManager.TriggerTypes.TRIGGER).run();

		// assertEquals compares objects here, so the attribute must be stored as the Integer 10,
		// not as a Long or a String.
		assertEquals(10, attributes.get(IMarker.LINE_NUMBER));
	}
}

package com.fenvavio.etmetb.preferences;

import com.fenvavio.etmetb.Activator;

import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page that
 * is contributed to the Preferences dialog. By 
 * subclassing <samp>FieldEditorPreferencePage</samp>, we
 * can use the field support built into JFace that allows
 * us to create a page that is small and knows how to 
 * save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They
 * are stored in the preference store that belongs to
 * the main plug-in class. That way, preferences can
 * be accessed directly via the preference store.
 */

public class EtmEtbPreferencePage
	extends FieldEditorPreferencePage
	implements IWorkbenchPreferencePage {

	public EtmEtbPreferencePage() {
		// GRID lays the field editors out in a grid, one labelled row per editor.
		super(GRID);
		setTitle("Instruction Trace");
		// The editors read and write the plug-in's store, which PreferenceInitializer fills with
		// defaults, so the keys must match PreferenceConstants.
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription("Settings for the Instruction Trace configuration");
	}
	
	/**
	 * Creates the field editors. Field editors are abstractions of
	 * the common GUI blocks needed to manipulate various types
	 * of preferences. Each field editor knows how to save and
	 * restore itself.
	 */
	public void createFieldEditors() {
		// String field for ET&B hardware address
		final StringFieldEditor etbBaseAddrEdit =
				new StringFieldEditor(PreferenceConstants.P_STRING_ETB_BASE_ADDRESS,
						"ET&B base address", getFieldEditorParent());
		// An empty base address is rejected. The page stays invalid until the field holds text,
		// but the text is not checked to be a number.
		etbBaseAddrEdit.setEmptyStringAllowed(false);
		addField(etbBaseAddrEdit);

		// Colors for changeable GUI aspects
		addField(new ColorFieldEditor(PreferenceConstants.P_COLOR_TRIGGER_BGRND,
				"Trigger line (background)", getFieldEditorParent()));

		addField(new ColorFieldEditor(PreferenceConstants.P_COLOR_CONDITION_FAIL,
				"Condition test failed (text)", getFieldEditorParent()));
        addField(new ColorFieldEditor(PreferenceConstants.P_COLOR_OVERFLOW,
                "FIFO Overflow", getFieldEditorParent()));

	}
	
	/**
	 * Nothing to set up here, because the store is already assigned in the constructor.
	 */
	public void init(IWorkbench workbench) {
	}
	
}

/*
 * Registers the plug-in's default preference values: the ET&B base address string and three
 * colors. The store returns these for any key the user never set, and the preference page's field
 * editors restore them on Restore Defaults.
 */
package com.fenvavio.etmetb.preferences;

import com.fenvavio.etmetb.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;

/**
 * Class used to initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		// This is the same store that the preference page edits, so these defaults back its field
		// editors.
		final IPreferenceStore store = Activator.getDefault().getPreferenceStore();

		store.setDefault(PreferenceConstants.P_STRING_ETB_BASE_ADDRESS,
				PreferenceConstants.P_STRING_ETB_BASE_ADDRESS_DEFAULT);
		
		// Colors go through PreferenceConverter, which stores each RGB default in its string form
		// under the given key.
		PreferenceConverter.setDefault(store, PreferenceConstants.P_COLOR_TRIGGER_BGRND,
				PreferenceConstants.P_COLOR_TRIGGER_BGRND_DEFAULT);

		PreferenceConverter.setDefault(store, PreferenceConstants.P_COLOR_CONDITION_FAIL,
				PreferenceConstants.P_COLOR_CONDITION_FAIL_DEFAULT);
        PreferenceConverter.setDefault(store, PreferenceConstants.P_COLOR_OVERFLOW,
                PreferenceConstants.P_COLOR_OVERFLOW_DEFAULT);
    }

}

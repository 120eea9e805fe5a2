package com.fenvavio.etmetb;

import com.fenvavio.etmetb.constants.targets.Target;
import com.fenvavio.etmetb.manager.EtmEtbManager;
import com.fenvavio.etmetb.preferences.PreferenceConstants;
import com.fenvavio.etmetb.preferences.PreferenceInitializer;
import com.fenvavio.utils.config.ProductConfiguration;
import com.fenvavio.utils.general.AbstractCommonActivator;
import com.fenvavio.utils.license.types.AbstractLicense;
import com.fenvavio.utils.license.types.EVALUATION;
import com.fenvavio.utils.license.types.EVALUATION_Expired;
import com.fenvavio.utils.license.types.FULL;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.utils.Platform;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
@SuppressWarnings("restriction")
public class Activator extends AbstractCommonActivator implements IPropertyChangeListener {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.fenvavio.etmetb"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;

	/**
	 * Holds one Color per colour preference key. The activator owns these: each is disposed when
	 * replaced in propertyChange and in stop.
	 */
	private Map<String, Color> colorStore = new HashMap<String, Color>();

	/**
	 * The constructor
	 */
	public Activator() {
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start, so getDefault returns null until then and again after stop.
		plugin = this;

		// Create the default preferences
		new PreferenceInitializer().initializeDefaultPreferences();

		// Create cached values
		RGB c_bkrnd = PreferenceConverter.getColor(this.getPreferenceStore(), PreferenceConstants.P_COLOR_TRIGGER_BGRND);
		// All three keys must be stored before the listener is added below. Otherwise
		// propertyChange would find no old Color to dispose.
		colorStore.put(PreferenceConstants.P_COLOR_TRIGGER_BGRND, new Color(Display.getDefault(), c_bkrnd));

		RGB c_fail = PreferenceConverter.getColor(this.getPreferenceStore(), PreferenceConstants.P_COLOR_CONDITION_FAIL);
		colorStore.put(PreferenceConstants.P_COLOR_CONDITION_FAIL, new Color(Display.getDefault(), c_fail));

		RGB c_overflow = PreferenceConverter.getColor(this.getPreferenceStore(), PreferenceConstants.P_COLOR_OVERFLOW);
		colorStore.put(PreferenceConstants.P_COLOR_OVERFLOW, new Color(Display.getDefault(), c_overflow));

		// Watch for preference changes
		this.getPreferenceStore().addPropertyChangeListener(this);

		// The trace manager follows the workspace's projects and the debug launches
		ResourcesPlugin.getWorkspace().addResourceChangeListener(EtmEtbManager.getInstance());
		DebugPlugin.getDefault().getLaunchManager().addLaunchListener(EtmEtbManager.getInstance());
	}

	/**
	 * The new value may arrive as an RGB or as its string form. A string that cannot be parsed
	 * falls back to that colour's default.
	 */
	public void propertyChange(PropertyChangeEvent event) {

		String propertyName = event.getProperty();

		if (PreferenceConstants.P_COLOR_TRIGGER_BGRND.equals(propertyName)) {
			RGB rgb;
			if (event.getNewValue() instanceof RGB) {
				rgb = (RGB) event.getNewValue();
			} else {
				rgb = StringConverter.asRGB((String) event.getNewValue(), PreferenceConstants.P_COLOR_TRIGGER_BGRND_DEFAULT);
			}
			Color c = new Color(Display.getDefault(), rgb);
			Color old = colorStore.put(PreferenceConstants.P_COLOR_TRIGGER_BGRND, c);
			// A caller still holding the previous Color now has a disposed one. Callers should
			// fetch it again through getColor after a change.
			old.dispose();
		} else if (PreferenceConstants.P_COLOR_CONDITION_FAIL.equals(propertyName)) {
			RGB rgb;
			if (event.getNewValue() instanceof RGB) {
				rgb = (RGB) event.getNewValue();
			} else {
				rgb = StringConverter.asRGB((String) event.getNewValue(), PreferenceConstants.P_COLOR_CONDITION_FAIL_DEFAULT);
			}
			Color c = new Color(Display.getDefault(), rgb);
			Color old = colorStore.put(PreferenceConstants.P_COLOR_CONDITION_FAIL, c);
			old.dispose();
		} else if (PreferenceConstants.P_COLOR_OVERFLOW.equals(propertyName)) {
			RGB rgb;
			if (event.getNewValue() instanceof RGB) {
				rgb = (RGB) event.getNewValue();
			} else {
				rgb = StringConverter.asRGB((String) event.getNewValue(), PreferenceConstants.P_COLOR_OVERFLOW_DEFAULT);
			}
			Color c = new Color(Display.getDefault(), rgb);
			Color old = colorStore.put(PreferenceConstants.P_COLOR_OVERFLOW, c);
			old.dispose();
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// The listener is removed before the colours are disposed, so no change event can replace
		// a Color during disposal.
		plugin = null;
		DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(EtmEtbManager.getInstance());
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(EtmEtbManager.getInstance());
		this.getPreferenceStore().removePropertyChangeListener(this);
		// Dispose all the colors
		for (Color c : colorStore.values()) {
			c.dispose();
		}
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Returns the image descriptor registered under the given (lower-cased) name, declaring it if needed
	 *
	 * @param imageName
	 *            the image name
	 * @return the image descriptor
	 */
	public ImageDescriptor getImageDescriptor(String imageName) {
		// Names are lower-cased, so lookups ignore case and declareImage always receives the
		// lower-cased form.
		imageName = imageName.toLowerCase();
		ImageDescriptor id = this.getImageRegistry().getDescriptor(imageName);
		if (id == null) {
			id = declareImage(imageName);
		}
		return id;
	}

	/**
	 * Any post start work, once the activator has started. Currently not needed for the ETM etb plug in.
	 *
	 * @param context
	 * @throws Exception
	 */
	public void post_start(BundleContext context) throws Exception {
	}

	@Override
	protected void initializeImageRegistry(ImageRegistry imageRegistry) {
		super.initializeImageRegistry(imageRegistry);
		Bundle bundle = Platform.getBundle(PLUGIN_ID);
		ImageDescriptor id = ImageDescriptor.createFromURL(FileLocator.find(bundle, new Path("icons/trigger.gif"), null));
		// Trigger icons are keyed by the TriggerTypes toString value.
		imageRegistry.put(EtmEtbManager.TriggerTypes.TRIGGER.toString(), id);
		id = ImageDescriptor.createFromURL(FileLocator.find(bundle, new Path("icons/recordFrom.gif"), null));
		imageRegistry.put(EtmEtbManager.TriggerTypes.TRIGGER_AFTER.toString(), id);
		id = ImageDescriptor.createFromURL(FileLocator.find(bundle, new Path("icons/recordTo.gif"), null));
		imageRegistry.put(EtmEtbManager.TriggerTypes.TRIGGER_BEFORE.toString(), id);
		id = ImageDescriptor.createFromURL(FileLocator.find(bundle, new Path("icons/recordAround.gif"), null));
		imageRegistry.put(EtmEtbManager.TriggerTypes.TRIGGER_ABOUT.toString(), id);
	}

	/**
	 * Gets a cached colour
	 *
	 * @param colourname
	 * @return
	 */
	public Color getColor(String colourname) {
		return colorStore.get(colourname);
	}

	/**
	 * Accepts any licence type that has not expired, whatever the product. Any exception counts as
	 * unlicensed.
	 */
	public static boolean licenced() {
		AbstractLicense license = null;
		try {
			license = ProductConfiguration.getLicense();

			/* We just check for expiry */
			if (license != null && !license.hasExpired()) {
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * This method is used to check the licensing for ETMTrace tab
	 *
	 * @param target
	 * @return whether or not is is licensed for the given target
	 */
	public static boolean licenced(Target target) {
		String productName = null;
		AbstractLicense license = null;
		try {
			productName = ProductConfiguration.getProductName();
			license = ProductConfiguration.getLicense();
		} catch (Exception e) {
		}

		// If either the product name or the license are null we're not licensed
		if (productName == null || license == null) {
			return false;
		}

		// Product matching is a case-insensitive prefix test, so "Red Suite" followed by any
		// suffix still matches.
		boolean isRedSuite = productName.toLowerCase().startsWith("red suite");
		boolean isLpcxpresso = productName.toLowerCase().startsWith("lpcxpresso");

		boolean isFull = (license instanceof FULL)
				&& license.hasExpired() == false;
		boolean isEval = (license instanceof EVALUATION)
				&& license.hasExpired() == false;
		// Unlike the two flags above, this one has no expiry check. The type alone decides it.
		boolean isExpiredEval = (license instanceof EVALUATION_Expired);
		// Test all possible licence types per target, returning true or false accordingly
		switch (target) {
		// This is the only target where an evaluation or expired evaluation licence is enough.
		case FREESCALE_M0_PLUS:
			// Red Suite with a full or evaluation licence (even an expired one) enables this target
			if (isRedSuite && (isFull || isEval || isExpiredEval)) {
				return true;
			} else {
				return false;
			}
		case FREESCALE_M3:
		case FREESCALE_M4:
			// Not supported at the moment
			return false;
		case GENERIC_M3:
		case GENERIC_M4:
			if (isRedSuite && isFull) {
				return true;
			} else {
				return false;
			}
		case NXP_M0_PLUS:
		case NXP_M3:
		case NXP_M4:
			if ((isRedSuite || isLpcxpresso) && isFull) {
				return true;
			} else {
				return false;
			}
		// Any other target, including ones added to Target later, is reported unlicensed.
		default:
			return false;
		}
	}

	/**
	 * Method to determine if we have a fully licensed Red Suite
	 *
	 * @return
	 */
	public static boolean isFullyLicensedRedSuite() {
		return licensedProductName("Red Suite");
	}

	/**
	 * True only when the licence is present and unexpired and the product name starts with match,
	 * ignoring case. Exceptions give false.
	 */
	private static boolean licensedProductName(String match) {
		String productName = null;
		AbstractLicense license = null;
		try {
			productName = ProductConfiguration.getProductName();
			license = ProductConfiguration.getLicense();

			/* We just check for expiry */
			if (license != null
					&& !license.hasExpired()
					&& productName != null
					&& productName.toLowerCase().startsWith(match.toLowerCase())) {
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Same test as licensedProductName("Red Suite"), but it also requires a FULL licence.
	 */
	private static boolean isRsFull() {
		String productName = null;
		AbstractLicense license = null;
		String match = "Red Suite";
		try {
			productName = ProductConfiguration.getProductName();
			license = ProductConfiguration.getLicense();

			/* We just check for expiry */
			if (license != null
					&& license instanceof FULL
					&& !license.hasExpired()
					&& productName != null
					&& productName.toLowerCase().startsWith(match.toLowerCase())) {
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}
}

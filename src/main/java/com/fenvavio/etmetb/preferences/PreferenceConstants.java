package com.fenvavio.etmetb.preferences;

import org.eclipse.swt.graphics.RGB;

/**
 * Constant definitions for plug-in preferences.
 */

public class PreferenceConstants {
	/** String attribute for the base address of the ET&B peripheral. */
	public static final String P_STRING_ETB_BASE_ADDRESS = "etbBaseAddress"; //$NON-NLS-1$
	/** Color attribute for the background of table rows that have a trigger value. */
	public static final String P_COLOR_TRIGGER_BGRND = "triggerBackground"; //$NON-NLS-1$
	/** Color attribute for the text of table rows that have a failed conditional instruction. */
	public static final String P_COLOR_CONDITION_FAIL = "conditionFailText"; //$NON-NLS-1$
    /** Color attribute for the color of overflows in instruction trace. */
    public static final String P_COLOR_OVERFLOW = "bufferOverflow"; //$NON-NLS-1$

    /** Default string attribute value for ET&B base address. */
	public static final String P_STRING_ETB_BASE_ADDRESS_DEFAULT = "0xE0042000"; //$NON-NLS-1$
	/** Default color attribute value for trigger background */
	public static final RGB P_COLOR_TRIGGER_BGRND_DEFAULT = new RGB(0, 255, 0); // bright green
	/** Default color attribute value for conditional fail color */
	public static final RGB P_COLOR_CONDITION_FAIL_DEFAULT = new RGB(125, 125, 125); // fairly dark grey
    /** Default color attribute value for overflows */
    public static final RGB P_COLOR_OVERFLOW_DEFAULT = new RGB(255, 0, 0); // bright red
}

/*
 * Settings for unattended (automated) debug runs, read from Java system properties: while debug
 * automation is on, no chooser dialog is opened and the automated answers are used instead.
 */
package com.fenvavio.utils.automation;

public class AutomationPreferences {

	/** system property: "true" turns debug automation on */
	public static final String DEBUG_AUTOMATED = "com.fenvavio.automation.debug"; //$NON-NLS-1$
	/** system property: "true" makes automated runs choose JTAG instead of SWD */
	public static final String SELECT_JTAG = "com.fenvavio.automation.selectJtag"; //$NON-NLS-1$

	/**
	 * @return true while debug runs are automated, so no dialog may be opened
	 */
	public static boolean isDebugAutomated() {
		return Boolean.getBoolean(DEBUG_AUTOMATED);
	}

	/**
	 * @return true if automated runs choose JTAG as the wire type
	 */
	public static boolean selectJtag() {
		return Boolean.getBoolean(SELECT_JTAG);
	}
}

/*
 * An element of a debug-configuration document (the format is in the README's Data section):
 * the configuration root, its scripts (type = script kind, text = the script) and its replacement
 * variables (var, value, type boolean/nullstring/string, required, name = the option's label).
 */
package com.fenvavio.config.target;

import com.fenvavio.utils.xmlparser.AbstractXMLElement;

public class TargetElement extends AbstractXMLElement {
	protected static final long serialVersionUID = -1L;

	public static final String sP_NAME = "name"; //$NON-NLS-1$
	public static final String sP_TYPE = "type"; //$NON-NLS-1$
	/** The script text is the element's text */
	public static final String sP_SCRIPT = CHARACTERS;
	public static final String sP_VAR = "var"; //$NON-NLS-1$
	public static final String sP_VALUE = "value"; //$NON-NLS-1$
	public static final String sP_REQUIRED = "required"; //$NON-NLS-1$
	public static final String sP_SWV = "swv"; //$NON-NLS-1$

	// These must match the order of SUPPORTED_ELEMENTS
	public static final int iT_DEBUG_CONFIGURATION = 0;
	public static final int iT_SCRIPT = 1;
	public static final int iT_SCRIPTS = 2;
	public static final int iT_REPLACE = 3;
	public static final int iT_GROUP = 4;
	public static final int iT_VAR = 5;

	private static final String[] SUPPORTED_ELEMENTS = { "debugconfiguration", "script", "scripts", "replace", "group", "var" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	public static boolean isSupported(String type) {
		return isSupported(SUPPORTED_ELEMENTS, type);
	}

	@Override
	public int getType() {
		return getType(SUPPORTED_ELEMENTS);
	}

	public TargetElement(String type) {
		super(type);
	}
}

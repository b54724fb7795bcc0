/*
 * Holds this package's localized UI strings. At class load NLS fills each public static field from
 * the messages bundle, using the field name as the key. A field with no matching key receives no
 * translated text.
 */
package com.fenvavio.debugcommon.ui;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle, resolved relative to the classpath.
	 */
	private static final String BUNDLE_NAME = "com.fenvavio.debugcommon.ui.messages"; //$NON-NLS-1$
	public static String CheckedTableSelectionDialog_0;
	public static String CheckedTableSelectionDialog_1;
	public static String CheckedTableSelectionDialog_2;
	public static String CheckedTableSelectionDialog_3;
	public static String CheckedTableSelectionDialog_4;
	public static String CheckedTableSelectionDialog_5;
	public static String CheckedTableSelectionDialog_6;
	public static String CheckedTableSelectionDialog_7;
	public static String CheckedTableSelectionDialog_8;

	public static String DialogColumnLabelProvider_0;
	public static String DialogColumnProvider_0;

	public static String GlobalViewWidgetFactory_0;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class is used only through its static fields.
	 */
	private Messages() {
	}

}

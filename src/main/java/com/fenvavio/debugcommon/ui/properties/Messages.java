/*
 * Holds this package's localized UI strings, filled by NLS from the messages bundle.
 */
package com.fenvavio.debugcommon.ui.properties;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.fenvavio.debugcommon.ui.properties.messages"; //$NON-NLS-1$
	public static String AbstractUIProperty_0;
	public static String AbstractUIProperty_1;
	public static String StringUIProperty_0;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}

/*
 * The SWV package's messages, read by key from com/fenvavio/debugcommon/swv/messages.properties.
 */
package com.fenvavio.debugcommon.swv;

import java.util.ResourceBundle;

public class Messages {
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.fenvavio.debugcommon.swv.messages"); //$NON-NLS-1$

	private Messages() {
	}

	public static String getString(String key) {
		return RESOURCE_BUNDLE.getString(key);
	}
}

/*
 * The stub package's messages, read by key from com/fenvavio/debugcommon/stub/messages.properties.
 */
package com.fenvavio.debugcommon.stub;

import java.util.ResourceBundle;

public class Messages {
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.fenvavio.debugcommon.stub.messages"); //$NON-NLS-1$

	private Messages() {
	}

	public static String getString(String key) {
		return RESOURCE_BUNDLE.getString(key);
	}
}

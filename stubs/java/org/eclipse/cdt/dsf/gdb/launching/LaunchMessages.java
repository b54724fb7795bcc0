/*
 * Stand-in for the CDT GDB launch messages (org.eclipse.cdt.dsf.gdb.launching.LaunchMessages): the
 * texts the code asks for by key; an unknown key comes back as "!key!".
 */
package org.eclipse.cdt.dsf.gdb.launching;

import java.util.Map;

public class LaunchMessages {
	private static final Map<String, String> messages = Map.of(
			"CoreFileLaunchDelegate.No_Shell_available_in_Launch", "No Shell available in Launch"); //$NON-NLS-1$ //$NON-NLS-2$

	public static String getString(String key) {
		return messages.getOrDefault(key, '!' + key + '!');
	}
}

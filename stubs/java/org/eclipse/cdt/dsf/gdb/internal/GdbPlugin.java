/*
 * Stand-in for the CDT GDB plug-in (org.eclipse.cdt.dsf.gdb), which is not part of this host: it
 * holds the GDB plug-in's preferences, which this plug-in writes and anyone may read back.
 */
package org.eclipse.cdt.dsf.gdb.internal;

import org.eclipse.core.runtime.Preferences;

@SuppressWarnings("deprecation")
public class GdbPlugin {

	private static final GdbPlugin plugin = new GdbPlugin();

	private final Preferences preferences = new Preferences();

	public static GdbPlugin getDefault() {
		return plugin;
	}

	public Preferences getPluginPreferences() {
		return preferences;
	}
}

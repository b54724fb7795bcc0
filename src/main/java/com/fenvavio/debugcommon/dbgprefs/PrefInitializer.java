/*
 * Registers the default value for each preference key the debug pages and probe handlers read.
 * Eclipse calls initializeDefaultPreferences when the store first needs a default. A default
 * applies whenever no user value has been saved for that key. Some defaults depend on the host OS.
 */
package com.fenvavio.debugcommon.dbgprefs;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.constants.ICRTDebugConstants;
import com.fenvavio.utils.general.Utils;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PrefInitializer extends AbstractPreferenceInitializer {

	public PrefInitializer() {
		super();
	}

	@Override
	public void initializeDefaultPreferences() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		
		store.setDefault("showProgressInLog", false); //$NON-NLS-1$
		store.setDefault("forceVerbose", false); //$NON-NLS-1$
		store.setDefault("extendedLogging", false); //$NON-NLS-1$
		store.setDefault("overrideSemihosting", false); //$NON-NLS-1$
		store.setDefault("semihostingState", false); //$NON-NLS-1$
		store.setDefault("showExtended", true); //$NON-NLS-1$
		store.setDefault("displayAsyncErrors", true); //$NON-NLS-1$
		store.setDefault("swvPacketTimeout", 0); //$NON-NLS-1$
		store.setDefault("bootLogFile", new String()); //$NON-NLS-1$
		// The timeout default is the string "10", matching the StringFieldEditor that edits it on
		// the main page.
		store.setDefault("debuggerTimeout", "10"); //$NON-NLS-1$ //$NON-NLS-2$
		store.setDefault("streamAll", false); //$NON-NLS-1$
		// This default comes from the plug-in's config string, not from a literal.
		store.setDefault("displayConsole", Activator.getDefault().getConfigString("display_console")); // Note: from config not prefs //$NON-NLS-1$ //$NON-NLS-2$
		store.setDefault("warning_as_note", false); //$NON-NLS-1$
		store.setDefault("debuggerName", "arm-none-eabi-gdb"); //$NON-NLS-1$ //$NON-NLS-2$
		store.setDefault("debuggerInit", ""); //$NON-NLS-1$ //$NON-NLS-2$
		store.setDefault("stuboutput", "server"); //$NON-NLS-1$ //$NON-NLS-2$
		// The server port default is the ANY_PORT constant; PrefPage only edits it on Linux.
		store.setDefault("serverPort", ICRTDebugConstants.ANY_PORT); //$NON-NLS-1$
		store.setDefault("showJtagConfig", false); //$NON-NLS-1$

		// Boot delay in milliseconds, edited only on the Windows page.
		store.setDefault("probe_settle", 250); //$NON-NLS-1$
		// Driver settle time in seconds: 10 by default, or 30 on Windows. The DFU wait turns it
		// into milliseconds, so the non-Windows default polls for up to 10000 ms.
		int settle = 10;
		if (Utils.isWindows()) {
			settle = 30;
		}
		store.setDefault("driver_settle", settle); //$NON-NLS-1$
		// The "probe_use_old" default is false only on Windows XP and true on every other system.
		if (Utils.isWindowsXP()) {
			store.setDefault("probe_use_old", false); //$NON-NLS-1$
		} else {
			store.setDefault("probe_use_old", true); //$NON-NLS-1$
		}
		// The sudo default is set only off Windows and is empty, and an empty value makes the DFU
		// boot run dfu-util without a prefix.
		if (!Utils.isWindows()) {
			String sudocmd = new String();
			if (Utils.isSELinux()) {
				sudocmd = new String(); 
			}
			store.setDefault("linux_sudo_app", sudocmd); //$NON-NLS-1$
		}

	}

}

/*
 * Fills in default values for the debugger preferences in the activator's preference store, using
 * keys from IDbgPrefsConstants and ICRTDebugConstants. The platform calls
 * initializeDefaultPreferences. Some defaults depend on the host OS: the driver settle time and
 * the choice of HID probe library. The stored non-stop choice is also pushed into the GDB plug-in's
 * own preferences.
 */
package com.fenvavio.debugcommon.dbgprefs;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.constants.ICRTDebugConstants;
import com.fenvavio.utils.general.Utils;

import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class DbgPrefsInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#
	 * initializeDefaultPreferences( )
	 */
	@Override
	public void initializeDefaultPreferences() {
		// Requires the activator to have been constructed, otherwise getDefault() is null and this
		// line throws.
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		store.setDefault(IDbgPrefsConstants.P_SHOW_PROGRESS_IN_LOG, false);
		
		store.setDefault(IDbgPrefsConstants.P_EXTENDED_LOGGING_DEBUG, false);
		
		store.setDefault(IDbgPrefsConstants.P_OVERRIDE_SEMIHOSTING, false);
		store.setDefault(IDbgPrefsConstants.P_SEMIHOSTING_STATE, false);
		
		store.setDefault(IDbgPrefsConstants.P_SHOW_EXTENDED_MESSAGES, true);
		
		store.setDefault(IDbgPrefsConstants.P_DISPLAY_ASYNC_ERRORS, true);
		store.setDefault(IDbgPrefsConstants.P_SWV_PACKET_TIMEOUT, 0);
		
		store.setDefault(ICRTDebugConstants.P_EXTENDED_DEBUG_TRACE, "");
		store.setDefault(IDbgPrefsConstants.P_EXTENDED_BOOT_LOG_FILE, "");
				
		// Stored as the string "10" rather than an int, because DbgPrefsPage edits this key with a
		// StringFieldEditor.
		store.setDefault(IDbgPrefsConstants.P_DEBUGGER_TIMEOUT, "10"); //$NON-NLS-1$
		store.setDefault(IDbgPrefsConstants.P_STREAM_ALL, false);
		store.setDefault(IDbgPrefsConstants.P_DISPLAY_CONSOLE, false);
		store.setDefault(IDbgPrefsConstants.P_WARNING_AS_NOTE, false);
		
		store.setDefault(IDbgPrefsConstants.P_DEBUGGER_NAME, "arm-none-eabi-gdb");
		store.setDefault(IDbgPrefsConstants.P_DEBUGGER_INIT, "");
		// The stub output defaults to "server", one of the three output choices declared in
		// IDbgPrefsConstants.
		store.setDefault(IDbgPrefsConstants.P_STUB_OUTPUT, IDbgPrefsConstants.P_STUB_OUTPUT_SERVER);
		
		store.setDefault(IDbgPrefsConstants.P_STUB_SERVER_PORT, ICRTDebugConstants.ANY_PORT);
		
		store.setDefault(IDbgPrefsConstants.P_SHOW_JTAG_CONFIG, false);
		
		store.setDefault(IDbgPrefsConstants.P_PROBE_DOWNLOAD_SETTLE, 250);
		// Enable non-stop mode by default, also in the GDB plug-in
		store.setDefault(IDbgPrefsConstants.P_NON_STOP, true);
		// Unlike the setDefault calls, this writes the GDB plug-in's actual value: the user's stored
		// choice (true unless changed), as DbgPrefsPage copies it across on OK or Apply.
		GdbPlugin.getDefault().getPluginPreferences().setValue("defaultNonStop", store.getBoolean(IDbgPrefsConstants.P_NON_STOP));
		
		// The value is 10, or 30 when Utils.isWindows() is true, and is stored under
		// P_DRIVER_SETTLE.
		int dSettle = 10;
		if (Utils.isWindows()) {
			dSettle = 30;  // Longer on Windows
		}
		store.setDefault(IDbgPrefsConstants.P_DRIVER_SETTLE, dSettle);  // Settle time for when driver is installed
		boolean useOld = true;
		
		// Default to using the new HID probe library for Windows XP / Windows 8
		if(Utils.isWindowsXP() || Utils.isWindows8()) {
			useOld = false;
		}
		// The key holds useOld, so it defaults to false on Windows XP or Windows 8 and to true on
		// every other host, for example Linux.
		store.setDefault(IDbgPrefsConstants.P_PROBE_USE_HID_PROBE, useOld);
		
		// Will ignore the blocking hiddebug probe library on Windows 8
		store.setDefault(IDbgPrefsConstants.P_PROBE_IGNORE_HID_WIN8, Utils.isWindows8());
		
		// Default the peripheral viewer to use the new enhanced service
		store.setDefault(IDbgPrefsConstants.P_USE_ENHANCED_PERIPHERAL_SERVICE, true);
		
		// Default to automatically selecting the master core
		store.setDefault(IDbgPrefsConstants.P_DISABLE_MULTICORE_AUTOSELECT, false);
	}
}

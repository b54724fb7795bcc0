/*
 * Seeds defaults for the keys named in IRedlinkPrefs, which RedlinkPrefPage edits; the port
 * default comes from the interface's constant rather than from a literal here.
 */
package com.fenvavio.debugcommon.emulator.pref;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.utils.general.Utils;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class RedlinkPrefInit extends AbstractPreferenceInitializer
{

	/**
	 * Set the default values for the red link preferences.
	 */
	@Override
	public void initializeDefaultPreferences()
	{
		IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
		prefs.setDefault(IRedlinkPrefs.P_ASK_TO_BOOT, false);
		prefs.setDefault(IRedlinkPrefs.P_BOOT_STATE, true);
		
		prefs.setDefault(IRedlinkPrefs.P_KILL_REDLINK_ON_EXIT, true);
		// Discovery through dfu defaults to on except on Windows 8, where it starts off.
		prefs.setDefault(IRedlinkPrefs.P_REDLINK_USE_DFU_IN_DISCOVERY, !Utils.isWindows8());
		prefs.setDefault(IRedlinkPrefs.P_REDLINK_SERVER_PORT, IRedlinkPrefs.REDLINK_SERVER_PORT_DEFAULT);
		
		// Keep experimental features turned off
		prefs.setDefault(IRedlinkPrefs.P_SHUTDOWN_REDLINK_SERVER, true);
		prefs.setDefault(IRedlinkPrefs.P_REDLINK_EXPERIMENTAL, false);
		
		// CMSIS-DAP related.
		prefs.setDefault(IRedlinkPrefs.P_REDLINK_BOOT_IMAGE, "(?i)LPC43.._CMSIS_DAP_V([0-9]+_[0-9]+).bin.hdr");
		// The boot image default above equals the value of the first bootImageList entry in
		// RedlinkPrefPage, so the combo opens on that choice; a wirespeed of 0 is what the page
		// labels as the default.
		prefs.setDefault(IRedlinkPrefs.P_REDLINK_WIRESPEED, 0);

		prefs.setDefault(IRedlinkPrefs.P_USE_WMIC, true);
		prefs.setDefault(IRedlinkPrefs.P_SHOW_TIMESTAMPS, false);		
		prefs.setDefault(IRedlinkPrefs.P_REDLINK_USE_ISP_RESET, true);
		prefs.setDefault(IRedlinkPrefs.P_LINK_SERVER_GOD_MODE, true);
	}
}

/*
 * Registers default values in the plugin's preference store for a generic DFU probe: an off
 * switch, a VID and PID, a parameter string, a match-all stub pattern and an empty script path.
 * Defaults only take effect for keys the user has not set, and CommonEmuDFUProbePrefPage edits
 * these same keys.
 */
package com.fenvavio.debugcommon.emulator.pref;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.utils.general.Utils;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class CommonEmuDFUProbePrefInit extends AbstractPreferenceInitializer
{

	@Override
	public void initializeDefaultPreferences()
	{
		IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
		
		// Discovery details for the DFU probe image
		prefs.setDefault("genericEnabled", false);
		prefs.setDefault("genericVID", 0x1FC9);
		prefs.setDefault("genericPID", 0x0009);
		prefs.setDefault("genericParameter", "-wire=winUSB");
		prefs.setDefault("genericStubMatch", ".*");
		prefs.setDefault("genericVidpidScript", new String());

		// Only the running OS's image key gets a default; on Windows both the XP and Vista keys
		// are seeded.
		if (Utils.isLinux())
		{
			prefs.setDefault("genericImageLinux", "LPCXpressoHS.enc");
		}
		else if (Utils.isMacOSX())
		{
			prefs.setDefault("genericImageMacOSX", "LPCXpressoHS.enc");
		}
		else
		{
			prefs.setDefault("genericImageXP", "LPCXpressoWIN.enc");
			prefs.setDefault("genericImageVista", "LPCXpressoWIN.enc");
		}
	}
}

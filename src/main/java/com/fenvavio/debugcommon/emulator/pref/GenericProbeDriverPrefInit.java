/*
 * Registers defaults for the generic stub driver keys: the stub executable name, a match-all
 * pattern, empty parameters, and disabled; they apply only to keys the user has not set.
 */
package com.fenvavio.debugcommon.emulator.pref;

import com.fenvavio.debugcommon.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class GenericProbeDriverPrefInit extends AbstractPreferenceInitializer
{

	@Override
	public void initializeDefaultPreferences()
	{
		IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
		prefs.setDefault("genericStubExe", "crt_emu_rda");
		prefs.setDefault("genericStubPattern", ".*");
		prefs.setDefault("genericStubParams", "");
		prefs.setDefault("genericStubEnabled", false);
	}

}

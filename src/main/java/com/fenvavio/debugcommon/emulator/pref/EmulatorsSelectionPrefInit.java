/*
 * Seeds the plugin's preference store with a default of true for each emulator probe handler,
 * keyed by the handler's name, and switches each handler on.
 */
package com.fenvavio.debugcommon.emulator.pref;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.emulator.EmulatorsDB;
import com.fenvavio.debugcommon.interfaces.IEmuProbeHandler;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class EmulatorsSelectionPrefInit extends AbstractPreferenceInitializer 
{ 
	/**
	 * Initializes preference settings to their default values.
	 */
	public void initializeDefaultPreferences() 
	{	
		IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
		
		IEmuProbeHandler[] handlers = EmulatorsDB.getHandlers();
		// A null handler array leaves no defaults registered.
		if (handlers != null)
			for ( int idx = 0; idx < handlers.length; ++idx )
			{
				prefs.setDefault(handlers[idx].getName(), true);
				// Enables the handler regardless of any value the user has stored for its name.
				handlers[idx].setEnabled(true);
			}
	}

}

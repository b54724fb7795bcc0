/*
 * Provides a probe driver configured entirely by preferences: the stub executable, a vendor
 * pattern that decides suitability, a parameter format string and an enabled flag. Each query
 * reads the plugin preference store at call time, so preference changes take effect without
 * recreating the driver.
 */
package com.fenvavio.debugcommon.emulator.common;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;
import com.fenvavio.utils.general.Utils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.preference.IPreferenceStore;

public class EmuGenericProbeDriver extends EmuRedProbe
{
	public static final String	P_GENERIC_DRIVER_EXE	        = "genericStubExe";
	public static final String	P_GENERIC_DRIVER_PATTERN        = "genericStubPattern";
	public static final String	P_GENERIC_DRIVER_PARAMETERS     = "genericStubParams";
	public static final String	P_GENERIC_DRIVER_ENABLED        = "genericStubEnabled";

	public static final String	GENERIC_DRIVER_EXE_DEFAULT = "crt_emu_rda";
	public static final String	GENERIC_DRIVER_PATTERN_DEFAULT = ".*";
	public static final String	GENERIC_DRIVER_PARAMETERS_DEFAULT = "";
	public final static boolean GENERIC_DRIVER_ENABLED_DEFAULT = false;
	
	/**
	 * The title of the group to use for the generic stub configuration
	 */
	private final static String GENERIC_STUB_TITLE_DEFAULT = "Generic Probe Driver";

	/**
	 * The store is fetched once at construction, while the values inside it are read on each call.
	 */
	private final IPreferenceStore store	= Activator.getDefault().getPreferenceStore();
	
	/// ######################################################################
	/// IEmuProbeHandler

	/**
	 * Get name this driver uses
	 * 
	 * @return name
	 */
	public String getName() {
		return GENERIC_STUB_TITLE_DEFAULT;
	}

	public String getStubParameter(IJtagDiscovery.ConnectionType connectionType, IJtagDiscovery.WireType wireType) {
		// The parameter preference is a format string that gets the wire type as its only
		// argument; e.g. '-wire=%s' with a wire type whose text is SWD yields '-wire=SWD'. The
		// connection type and the base class's stub-match check are not used here.
		return String.format(this.store.getString(P_GENERIC_DRIVER_PARAMETERS), wireType.toString());
	}

	/**
	 * Get the name of the stub executable to use to talk with the driver
	 * 
	 * @return The name of the stub executable
	 */
	public String getStubExeName() {
		// Returns the preference value instead of the basename set by initialize.
		return this.store.getString(P_GENERIC_DRIVER_EXE);
	}

	/**
	 * If this probe is suitable for the given information
	 *
	 * @param proc
	 *            The processor used
	 * @param vendor
	 *            The vendor used
	 * @param part
	 *            The part used
	 * @return true if OK, otherwise false
	 */
	public boolean isSuitableFor(String proc, String vendor, String part) {
		String patternString = this.store.getString(P_GENERIC_DRIVER_PATTERN);
		// An empty or invalid pattern falls back to matching everything, which makes the driver
		// suitable for any vendor.
		if (patternString == null || patternString.isEmpty())
			patternString = ".*";
			
		Pattern pattern;
		try {
			pattern = Pattern.compile(patternString);
		} catch (Exception e) {
			pattern = Pattern.compile(".*");
		}
		Matcher m = pattern.matcher(vendor);
		// matches requires the whole vendor string to fit the pattern; e.g. ab.* matches abc but
		// not xabc.
		return m.matches();
	}

	/**
	 * Is the driver enabled
	 * 
	 * @return true if yes
	 */
	public boolean isEnabled() {
		// Enabled only when the preference is on, the stub executable is found and can be
		// executed, and the inherited enabled state is true.
		if (this.store.getBoolean(P_GENERIC_DRIVER_ENABLED)) {
			File stub = Utils.findInDirs(getStubExeName() + Utils.getExeExtension(), true);
			if (stub != null && stub.canExecute() && super.isEnabled())
				return true;
			else 
				return false;
		} else
			return false;
	}

	public boolean getUniquePersistentSerialNumber() {
		return false;
	}
}

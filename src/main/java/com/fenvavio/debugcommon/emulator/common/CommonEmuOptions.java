/*
 * Holds the stub option templates shared by all probes and appends any probe-specific ones after
 * them, so the shared entries keep fixed positions.
 */
package com.fenvavio.debugcommon.emulator.common;

/**
 * Common emulator options. The 'index' here is important, it is the same indexes on emulator.
 *
 * Centralised here for ease of use and for when things need to change.
 */

public class CommonEmuOptions 
{
	/**
	 * Note: The order of these options is important, as it defines the index of the parameter 
	 * on the emulator side. Be very careful if adding parameters in the middle.
	 */
	private static final String	COMMON_STUB_OPTIONS[]	= {
			"-g",
			"-mi ",
			"-${debug.level:2}",
			"${-c+xtal.hz:$null}",
			"${-s+emu.speed:$null}",
			"${-p+package:$null}",
			"${-vendor=+vendor:$null}",
			"${-flash-driver=+flash.driver:$null}",
			"${-e+emulator:$null}",
			"${vector.catch?-vc:}",
			"${reserve.watchpoint?-reserve-wp:}",
			"${-reserve=+internal.crt_debug_reserved:$null}",
			"${return.clock?-rtck:}",
			"${vtreftrack?-vtreftrack:}",
			"${attach?-attach:}",
			"${misc.options}",
	};


	/// ######################################################################
	/// PUBLIC

	public static String[] getStubOptions()
	{
		// Returns a new array on each call, so callers may change it without touching the shared
		// table.
		return getStubOptions(null);
	}

	/**
	 *
	 * @param localOptions 
	 * @return The stub options with the local options added.
	 */
	public static String[] getStubOptions(String localOptions[]) {
		// Example: the 16 common entries plus 2 local ones give 18 entries, with the locals at
		// indexes 16 and 17; a null local array returns a copy of the common entries alone.
		String allOptions[] = new String[CommonEmuOptions.COMMON_STUB_OPTIONS.length + (localOptions == null ? 0 : localOptions.length)];
		System.arraycopy(CommonEmuOptions.COMMON_STUB_OPTIONS, 0, allOptions, 0, CommonEmuOptions.COMMON_STUB_OPTIONS.length);
		if (localOptions != null)
			System.arraycopy(localOptions, 0, allOptions, CommonEmuOptions.COMMON_STUB_OPTIONS.length, localOptions.length);
		return allOptions;
	}
}

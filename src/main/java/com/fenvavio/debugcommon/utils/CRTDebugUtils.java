/*
 * Static access to the debugger preferences of the plug-in's store.
 */
package com.fenvavio.debugcommon.utils;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.dbgprefs.IDbgPrefsConstants;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jface.preference.IPreferenceStore;

public class CRTDebugUtils {

	private static IPreferenceStore getStore() {
		return Activator.getDefault().getPreferenceStore();
	}

	public static String getPreference(String key) {
		return getStore().getString(key);
	}

	/** @return The stub server port; 0 for any free port */
	public static int getStubServerPort() {
		return getStore().getInt(IDbgPrefsConstants.P_STUB_SERVER_PORT);
	}

	/** @return The SWV packet time-out in seconds */
	public static int getSwvPacketTimeout() {
		return getStore().getInt(IDbgPrefsConstants.P_SWV_PACKET_TIMEOUT);
	}

	/** @return The probe's download settle time in milliseconds */
	public static int getDownloadSettleTime() {
		return getStore().getInt(IDbgPrefsConstants.P_PROBE_DOWNLOAD_SETTLE);
	}

	public static boolean getWarningAsNote() {
		return getStore().getBoolean(IDbgPrefsConstants.P_WARNING_AS_NOTE);
	}

	/** @return The program that the launch debugs */
	public static String getProgramName(ILaunch launch) throws CoreException {
		return launch.getLaunchConfiguration().getAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
}

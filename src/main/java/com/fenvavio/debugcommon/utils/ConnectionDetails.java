/*
 * The settings of one probe connection, read from the launch's script utilities: the wire type and
 * speed, whether a connect script or attach-only is set, the ISP-reset preference, and the
 * properties file that the probe server is given when the probe is opened.
 */
package com.fenvavio.debugcommon.utils;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.emulator.pref.IRedlinkPrefs;

import java.io.IOException;

public class ConnectionDetails {

	private final LaunchScriptUtils launchUtils;
	private final String propertiesFile;

	/**
	 * @param propertiesFile The file handed to the probe server on open, or null for none
	 */
	public ConnectionDetails(LaunchScriptUtils launchUtils, String propertiesFile) {
		this.launchUtils = launchUtils;
		this.propertiesFile = propertiesFile;
	}

	public LaunchScriptUtils getLaunchUtils() {
		return launchUtils;
	}

	public String getPropertiesFile() {
		return propertiesFile;
	}

	public boolean hasConnectScript() throws IOException {
		return launchUtils.hasConnectScript();
	}

	public boolean useJtag() {
		return launchUtils.getWireType().isJtag();
	}

	/**
	 * @return The launch's wire speed, or null if not set
	 */
	public String getWirespeed() {
		return launchUtils.getWireSpeed();
	}

	public boolean isAttachOnly() {
		return launchUtils.isAttachOnly();
	}

	public boolean isIspResetEnabled() {
		return Activator.getDefault().getPreferenceStore().getBoolean(IRedlinkPrefs.P_REDLINK_USE_ISP_RESET);
	}
}

/*
 * Holds the preference key names, plus the default port list, that RedlinkPrefInit seeds and
 * RedlinkPrefPage edits, so both address the same store entries. Each constant's string is the
 * stored key itself, so changing one leaves values that users saved under the old string unread.
 */
package com.fenvavio.debugcommon.emulator.pref;

public interface IRedlinkPrefs
{
	// Red Link
	// When the debugger is launched, should the user be asked
	// to boot the link in a sub-optimal state
	String P_ASK_TO_BOOT = "redlink_ask_to_boot";

	// If asked, or normal operation for probes like LPC-Link1
	// Attempt to boot the link in full mode
	// If this is set to false, no booting will be attempted for
	// devices requiring it regardless of the
	// P_ASK_TO_BOOT setting
	String P_BOOT_STATE = "redlink_boot_state";

	// At shutdown, determine if we want to shutdown the redlink server
	String P_SHUTDOWN_REDLINK_SERVER = "redlink_server_shutdown";

	// Attempt to kill the redlink server on exit
	String P_KILL_REDLINK_ON_EXIT = "redlink_kill_exit";

	// redlink server should ignore any requests to kill the server
	// from the IDE
	String P_LINK_SERVER_GOD_MODE = "redlink_god_mode";

	// Should we use dfu-util to detect redlink devices?
	String P_REDLINK_USE_DFU_IN_DISCOVERY = "relink_dfu_find";
	
	// Port to use for redlink server
	String P_REDLINK_SERVER_PORT = "redlink_server_port";
	/**
	 * Comma-separated with no spaces, the only form RedlinkPrefPage.extractPorts accepts; it
	 * parses to the three ports 3025, 3050 and 3075.
	 */
	String REDLINK_SERVER_PORT_DEFAULT = "3025,3050,3075";
	// Show experimental redlink features
	String P_REDLINK_EXPERIMENTAL = "redlink_experimental";

	// Default probe image to use (for CMSIS-DAP)
	String P_REDLINK_BOOT_IMAGE = "redlink_boot_image";

	// wirespeed for redlink to use
	String P_REDLINK_WIRESPEED = "redlink_wirespeed";

	// use wmic as opposed to cscript
	String P_USE_WMIC = "redlink_useWmic";

	// show timestamps in the Redlink console
	String P_SHOW_TIMESTAMPS = "redlink_showTimestamps";

	// use ISP reset on lpcxpresso + lpc-link2
	String P_REDLINK_USE_ISP_RESET = "redlink_useIspReset";

}

/*
 * Contract for turning one line of tool output into a VidPid, or null when the line holds none.
 */
package com.fenvavio.debugcommon.emulator.common.vidpid;

public interface IVidPidFactory {
	VidPid create(String line);
}

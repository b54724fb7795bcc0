/*
 * Extends the probe-data contract with a friendly name to show in the user interface.
 */
package com.fenvavio.debugcommon;

public interface IRedlinkData2 extends IRedlinkData {

	/**
	 * Friendly name of the probe
	 * @return the probe name to display in the user interface for this probe
	 */
	public String getProbeName();
}

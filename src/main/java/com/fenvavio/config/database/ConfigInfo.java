/*
 * The chip information of a target: its memory map and the chip-data file (in the install's bin
 * folder) that the stub is given with it.
 */
package com.fenvavio.config.database;

public class ConfigInfo {
	private final ConfigMemory[] memories;
	private final String linkHREF;

	public ConfigInfo(ConfigMemory[] memories, String linkHREF) {
		this.memories = memories;
		this.linkHREF = linkHREF;
	}

	public ConfigMemory[] getConfigMemory() {
		return memories;
	}

	/**
	 * @return The chip-data file name under the install's bin folder, or null for none
	 */
	public String getLinkHREF() {
		return linkHREF;
	}
}

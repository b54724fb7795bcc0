/*
 * A database of chips that projects can target. getEntry reads a value of a project's MCU
 * settings (e.g. sdkName, sdkVersion, boardId).
 */
package com.fenvavio.config.database.partssupport;

import com.fenvavio.config.database.ChipVendor;
import com.fenvavio.config.database.TargetConfig;

import org.eclipse.core.resources.IProject;

public abstract class AbstractChipConfigurationDatabase {

	/**
	 * @return Whether the database's parts are installed
	 */
	public abstract boolean isInstalled();

	/**
	 * @return The family of the chip, or null
	 */
	public String getVendorFamily(ChipVendor chip) {
		return chip.getVendorFamily();
	}

	/**
	 * @return The value of key in the project's MCU settings, or null
	 */
	public String getEntry(IProject project, String key) {
		TargetConfig tc = project == null ? null : TargetConfig.findTargetConfig(project.getName());
		return tc == null ? null : tc.get(key);
	}
}

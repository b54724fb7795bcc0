/*
 * The database of the chips that projects' MCU settings name (vendor, chip, family, processor,
 * memory map); the debug configurations of com.fenvavio.ctrlcenter.dbgcfg belong to it.
 */
package com.fenvavio.advproject;

import com.fenvavio.config.database.partssupport.AbstractChipConfigurationDatabase;

public class ChipVendorDatabase extends AbstractChipConfigurationDatabase {
	private static final ChipVendorDatabase DEFAULT = new ChipVendorDatabase();

	public static ChipVendorDatabase getDefault() {
		return DEFAULT;
	}

	/**
	 * The chips come with the projects' settings, so the database is always there.
	 */
	@Override
	public boolean isInstalled() {
		return true;
	}
}

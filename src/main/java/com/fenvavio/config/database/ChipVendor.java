/*
 * A target's vendor and chip, with the family of the chip and the chip database it belongs to.
 */
package com.fenvavio.config.database;

import com.fenvavio.advproject.ChipVendorDatabase;

public class ChipVendor {
	private final String vendor;
	private final String chip;
	private final String family;

	public ChipVendor(String vendor, String chip, String family) {
		this.vendor = vendor;
		this.chip = chip;
		this.family = family;
	}

	public String getVendor() {
		return vendor;
	}

	public String getChip() {
		return chip;
	}

	public String getVendorFamily() {
		return family;
	}

	public ChipVendorDatabase getDb() {
		return ChipVendorDatabase.getDefault();
	}

	public boolean isInstalled() {
		return getDb().isInstalled();
	}
}

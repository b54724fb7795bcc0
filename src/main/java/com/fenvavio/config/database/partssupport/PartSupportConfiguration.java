/*
 * The part support: the chip databases and the debug configurations contributed to
 * com.fenvavio.ctrlcenter.dbgcfg (generic-vendor ones last, entries that cannot be read left out).
 */
package com.fenvavio.config.database.partssupport;

import com.fenvavio.advproject.ChipVendorDatabase;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

public class PartSupportConfiguration {
	private static final String EXTENSION_ID = "com.fenvavio.ctrlcenter.dbgcfg"; //$NON-NLS-1$
	private static final PartSupportConfiguration INSTANCE = new PartSupportConfiguration();

	public static PartSupportConfiguration getInstance() {
		return INSTANCE;
	}

	/**
	 * Builds a new list on each call, holding only the ChipVendorDatabase default, so a caller
	 * that changes the list does not affect later calls.
	 */
	public List<AbstractChipConfigurationDatabase> getChipVendorDatabases() {
		List<AbstractChipConfigurationDatabase> list = new ArrayList<AbstractChipConfigurationDatabase>();
		list.add(ChipVendorDatabase.getDefault());
		return list;
	}

	public AbstractDbgCfg[] getConfigurations() {
		List<AbstractDbgCfg> list = new ArrayList<AbstractDbgCfg>();
		List<AbstractDbgCfg> generic = new ArrayList<AbstractDbgCfg>();
		// Contributions are read in registry order; generic-vendor ones are held in a separate
		// list so they can be placed after the rest.
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_ID)) {
			AbstractDbgCfg cfg;
			try {
				// Each configuration reports ChipVendorDatabase as its database class; an element
				// whose constructor throws IllegalArgumentException is skipped.
				cfg = new AbstractDbgCfg(element) {
					@Override
					public Class<?> getDbClass() {
						return ChipVendorDatabase.class;
					}
				};
			} catch (IllegalArgumentException e) {
				continue; // a bad version bound
			}
			if (!cfg.isNull()) {
				(cfg.isGenericVendor() ? generic : list).add(cfg);
			}
		}
		// Appending keeps each group's registry order. For example, contributions A (generic), B
		// and C give the result B, C, A.
		list.addAll(generic);
		return list.toArray(new AbstractDbgCfg[0]);
	}
}

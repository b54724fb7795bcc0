/*
 * The product's licence check for features that need an upgraded licence.
 */
package com.fenvavio.utils.license.extension;

import org.eclipse.swt.widgets.Shell;

public interface IUpgradeCheck {
	/**
	 * @param feature The feature's key, e.g. "emuselection"
	 * @return Whether the licence does not allow the feature
	 */
	boolean isFeatureDisallowed(String feature);

	/**
	 * @return The text telling how to upgrade
	 */
	String getUpgradeMessage(boolean brief);

	void displayUpgradeMessage(Shell shell, String title, String brief, String full);
}

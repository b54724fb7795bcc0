/*
 * Stand-in for the product's licence service, which is not part of this host: no upgraded licence
 * can be had, so every feature that needs one is refused.
 */
package com.fenvavio.utils.license;

import com.fenvavio.utils.license.extension.IUpgradeCheck;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class UpgradeCheck implements IUpgradeCheck {

	@Override
	public boolean isFeatureDisallowed(String feature) {
		return true;
	}

	@Override
	public String getUpgradeMessage(boolean brief) {
		return "An upgraded licence is needed for this feature; none is available in this installation."; //$NON-NLS-1$
	}

	@Override
	public void displayUpgradeMessage(Shell shell, String title, String brief, String full) {
		MessageDialog.openInformation(shell, title, full);
	}
}

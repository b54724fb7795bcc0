/*
 * Stand-in for the launch configuration tabs of the product's debugger plug-in
 * (com.fenvavio.dsfdebug), which is not part of this host: this plug-in's flash tab (the launch
 * configuration handler) and the platform's common tab, so that the launch configuration dialog
 * can show and edit the MCU launch configurations.
 */
package com.fenvavio.dsfdebug.ui;

import com.fenvavio.debugcommon.emulator.CRTLaunchConfigHandler;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public class MCULaunchTabGroup extends AbstractLaunchConfigurationTabGroup {

	@Override
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		setTabs(new ILaunchConfigurationTab[] { new CRTLaunchConfigHandler(), new CommonTab() });
	}
}

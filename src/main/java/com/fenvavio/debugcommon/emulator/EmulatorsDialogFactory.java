/*
 * Builds the probe selection dialog for a project from a handler list holding only the launch
 * handler found by its class name; the other arguments pass through to ProbesDialog, with one flag
 * fixed to false.
 */
package com.fenvavio.debugcommon.emulator;

import com.fenvavio.debugcommon.interfaces.IEmus;
import com.fenvavio.debugcommon.interfaces.ILaunchConfigHandler;
import com.fenvavio.debugcommon.ui.ProbesDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.swt.widgets.Shell;

public class EmulatorsDialogFactory {

	public ProbesDialog createDialog(IProject project, Shell parentShell, IEmus[] list, String emuDetails, boolean showSaveState, boolean hideSearchAll, ILaunchConfiguration launchConfig, boolean showNonStop) {
		List<ILaunchConfigHandler> handlers = new ArrayList<ILaunchConfigHandler>();
		ILaunchConfigHandler launchHandler = NXPLaunchConfigUtils.findHandle("com.fenvavio.ctrlcenter.launch.CRTLaunchConfigHandler");
		handlers.add(launchHandler);
		return new ProbesDialog(handlers, parentShell, project, launchConfig, emuDetails, false , showSaveState, hideSearchAll, showNonStop);
	}

}

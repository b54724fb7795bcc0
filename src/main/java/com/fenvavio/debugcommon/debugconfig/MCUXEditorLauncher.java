/*
 * Opens a launch configuration file, given by its file-system path, in the edit dialog of the
 * debug launch group.
 */
package com.fenvavio.debugcommon.debugconfig;

import com.fenvavio.utils.general.Reporter;

import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.ui.IEditorLauncher;

public class MCUXEditorLauncher implements IEditorLauncher {
	private static final String GROUP_ID = "org.eclipse.debug.ui.launchGroup.debug";

	public void open(IPath file) 
	{
		try 
		{
			ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
			IWorkspaceRoot root= ResourcesPlugin.getWorkspace().getRoot();
			// The path is mapped to the workspace file at that location before the launch manager
			// reads the configuration from it; any failure along the way is logged rather than
			// shown.
			ILaunchConfiguration launch = manager.getLaunchConfiguration(root.getFileForLocation(file));
			DebugUIPlugin.openLaunchConfigurationEditDialog(DebugUIPlugin.getShell(), launch, GROUP_ID, null, true);
		} catch (Exception e) {
			Reporter.log(e);
		}
	}
}

/*
 * Reacts to a debug configuration whose required launch options are missing. It lists the options
 * in a message box and, if the user accepts, opens the debug launch configuration dialog half a
 * second later from a background timer. The dialog is opened through the SWT display's syncExec,
 * so the UI work runs on the UI thread. The shell, target config and dialog steps sit in protected
 * methods that subclasses can replace.
 */
package com.fenvavio.debugcommon.debugconfig;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.target.TargetElementDB;
import com.fenvavio.utils.general.Reporter;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class DefaultDbgCfgRequiredHandler implements com.fenvavio.config.database.partssupport.IDbgCfgRequiredHandler
{

	protected Shell getShell() 
	{
		return DebugUIPlugin.getShell();
	}

	protected TargetConfig getTargetConfig(ILaunchConfiguration configuration) 
	{
		// A missing project attribute or a CoreException leaves the name null, and that null is
		// passed on to findTargetConfig as it is.
		String projectName = null;
		try {
			projectName = configuration.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", (String)null);
		} catch (CoreException e) {
		}
		return TargetConfig.findTargetConfig(projectName);
	}
	
	public boolean handleMissingRequired(TargetElementDB db, ILaunchConfiguration configuration, ArrayList<Properties> missingList)
	{
		TargetConfig tc = getTargetConfig(configuration);
		String vendor = tc == null ? "Unknown" : tc.getVendorPackage().getVendor();
		String chip= tc == null ? "Unknown" : tc.getVendorPackage().getChip();
		StringBuilder sb = new StringBuilder();
		// Each entry contributes its name property as one line: a dash and three spaces, then the
		// name, then a newline.
		for (int i = 0; i < missingList.size(); i++) 
		{
			Properties props = missingList.get(i);
			sb.append("-   ");
			sb.append(props.getProperty("name"));
			sb.append('\n');
		}
		String msg = String.format("Missing debug options for %s %s. The following options must be correctly configured in the Launch configuration settings:\n%s\n\nSelect OK to open the Launch configuration settings", vendor, chip, sb.toString());
		if (Reporter.showMessageBox(db.getName(), msg, 0))
		{
			openLaunchConfigDialog(500, configuration);
		}
		// Returns true whether or not the user chose to open the dialog.
		return true;
	}

	protected void openLaunchConfigDialog(ILaunchConfiguration configuration)
	{
		final Shell shell = getShell(); 
		Display display = shell.getDisplay();
		display.syncExec(new Runnable() 
		{
			@Override
			public void run() 
			{
				DebugUITools.openLaunchConfigurationDialogOnGroup(shell, new StructuredSelection(configuration), "org.eclipse.debug.ui.launchGroup.debug");
			}
		});	
	}
	
	protected void openLaunchConfigDialog(int delaymS, ILaunchConfiguration configuration)
	{
        // A daemon timer, so a pending task never keeps the JVM from exiting; any exception while
        // opening the dialog is swallowed. The timer's thread ends after its single task.
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() 
        {
            @Override
            public void run() 
            {
                try
                {
                    openLaunchConfigDialog(configuration);
                }
                catch(Exception e){
                }
                finally {
                    timer.cancel();
                }
            }
        }, delaymS);
	}
}

package com.fenvavio.debugcommon.debugconfig;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.target.TargetElementDB;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;

public abstract class AbstractDbgCfgRequiredHandler implements IDbgCfgRequiredHandler 
{

	/**
	 * Gets the shell for displaying UI components
	 * @return the shell
	 */
	private Shell getShell() 
	{ 
		return DebugUIPlugin.getShell(); 
	}
	
	
	/**
	 * Get's the target config object for the specified launch configuration
	 * @param config the launch configuration
	 * @return the TargetConfig object
	 */
	protected TargetConfig getTargetConfig(ILaunchConfiguration config)
	{
		String projectName= null;
		try 
		{
			projectName= config.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", (String) null);
		} 
		catch (CoreException e) 
		{
			// Do nothing
		}
		
		return TargetConfig.findTargetConfig(projectName);	
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.fenvavio.debugcommon.debugconfig.IDbgCfgRequiredHandler#handleMissingRequired(com.fenvavio.config.target.TargetElementDB, org.eclipse.debug.core.ILaunchConfiguration, java.util.ArrayList)
	 */
	public abstract boolean handleMissingRequired(TargetElementDB targetDb, ILaunchConfiguration config, ArrayList<Properties> differences);
	
	
	/**
	 * Runs the actual internal sync exec to open the launch configuration dialog
	 * @param config the launch configuration
	 */
	private void openLaunchConfigDialog(final ILaunchConfiguration config) 
	{
		final Shell shell = getShell();
		
		shell.getDisplay().syncExec(new Runnable() 
		{
			public void run() 
			{
				DebugUITools.openLaunchConfigurationDialogOnGroup(shell, new StructuredSelection(config), "org.eclipse.debug.ui.launchGroup.debug");
			}
		});
	}
	
	
	/**
	 * Starts a timer to open the launch configuration dialog
	 * @param msDelay the delay in ms
	 * @param config the launch configuration
	 */
	protected void openLaunchConfigDialog(int msDelay, final ILaunchConfiguration config) 
	{
		final Timer timer = new Timer(true);
		timer.schedule(new TimerTask() 
		{
			@Override
			public void run() 
			{
				try
				{
					openLaunchConfigDialog(config);
				}
				catch ( Exception e )
				{
					// Do nothing
				}
				finally
				{
					// The single task is done: end the timer's thread
					timer.cancel();
				}
			}
		}, msDelay);
	}
	

}

/*
 * Contract for a launch delegate that fills a launch configuration working copy for a given project
 * and build configuration id, and that holds the debug probe it is bound to.
 */
package com.fenvavio.debugcommon.interfaces;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public interface ICRTLaunchDelegate
	{
	public void initialiseWorkingCopy(ILaunchConfigurationWorkingCopy wc, String projectName, String buildConfigurationId);
	public IDebugProbe getProbe();
	public void setProbe(IDebugProbe probe);
	}

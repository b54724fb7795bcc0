/*
 * Contract for the per-probe-type handler that creates, refreshes and binds Eclipse launch
 * configurations for a project. It can be enabled or disabled, with a default state, and
 * identifies its probe type by id, prefix, name and image. It runs probe discovery, writes the
 * probe and serial into configurations, and can attach to or kill a running session.
 */
package com.fenvavio.debugcommon.interfaces;

import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.graphics.Image;

public interface ILaunchConfigHandler
	{
	/**
	 * Attribute key that names the handler. FACTORY_ID names a process factory class by its string
	 * id.
	 */
	public static final String	ATT_HANDLER				= "launch.config.handler";							//$NON-NLS-1$
	public static final String	FACTORY_ID				= "com.fenvavio.dsfdebug.dsf.override.CRTProcessFactory";//$NON-NLS-1$
	/**
	 * Name of the GDB executable, given without a path.
	 */
	public static final String	ARM_NONE_EABI_GDB		= "arm-none-eabi-gdb";								//$NON-NLS-1$

	public boolean isEnabled();
	public void setEnabled(boolean enabled);
	public String getId();
	public String getPrefix();
	public String getProbeName();
	public String getProbeId();
	public Image getProbeImage();
	public ILaunchConfigurationType getType() throws Exception;
	public void setProbe(ILaunchConfiguration[] configs, String probe, IDebugProbe debugProbe);
	/**
	 * Receives the configurations that already exist and returns configurations for the project.
	 * The flags say whether errors are thrown rather than reported and whether the caller gave no
	 * probe value.
	 */
	public ILaunchConfiguration[] createMissingLaunchConfigurations(IProject project, ILaunchConfiguration[] configs, String debugProbe, IDebugProbe probe, boolean throwException, boolean probeDiscovery)
			throws Exception;
	public ILaunchConfiguration refreshLaunchConfiguration(IProject project, IConfiguration buildConfig, IPath applicationPath, ILaunchConfigurationType defaultType, String debugProbe, IDebugProbe probe,
			boolean throwException)
			throws CoreException, Exception;
	/**
	 * Discovery results are reported through the probes list. CoreException is the only
	 * checked exception this method may throw.
	 */
	public void probeDiscovery(IProject project, ILaunchConfiguration launchConfig, String emuDetails, boolean selectFirst, IProgressMonitor monitor,
			List<IDebugProbe> probes) throws CoreException;
	public boolean exists(IProject project);
	public boolean getDefaultEnablement();
	public void attach(final Boolean attach);
	public void kill(IProgressMonitor monitor);
	/**
	 * Returns a string, and writes the probe's serial into the working copy.
	 */
	public String setSerial(IDebugProbe probe, ILaunchConfigurationWorkingCopy wc, String newEmuDetails);
	}

/*
 * Stand-in for the launch delegate of the product's debugger plug-in (com.fenvavio.dsfdebug), which
 * drives GDB and is not part of this host. It initialises new launch configurations as the launch
 * configuration handlers expect (project, build configuration, probe) and holds the probe chosen
 * for the launch; launching reports that the debugger is missing.
 */
package com.fenvavio.dsfdebug.dsf;

import com.fenvavio.debugcommon.interfaces.ICRTLaunchDelegate;
import com.fenvavio.debugcommon.interfaces.IDebugProbe;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;

public class MCULaunch implements ILaunchConfigurationDelegate, ICRTLaunchDelegate {

	private IDebugProbe probe;

	/**
	 * @param projectName The project to debug (the callers pass the project's name)
	 * @param buildConfigurationId The id of the build configuration whose output is debugged
	 */
	@Override
	public void initialiseWorkingCopy(ILaunchConfigurationWorkingCopy wc, String projectName, String buildConfigurationId) {
		wc.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", projectName); //$NON-NLS-1$
		wc.setAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR", buildConfigurationId); //$NON-NLS-1$
		if (probe != null) {
			wc.setAttribute(IDebugProbe.ATTR_PROBE_NAME, probe.getProbeName());
			wc.setAttribute(IDebugProbe.ATTR_PROBE_TYPE, probe.getProbeType());
			wc.setAttribute(IDebugProbe.ATTR_PROBE_MANUFACTURER, probe.getProbeManufacturer());
		}
	}

	@Override
	public IDebugProbe getProbe() {
		return probe;
	}

	@Override
	public void setProbe(IDebugProbe probe) {
		this.probe = probe;
	}

	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		throw new CoreException(new Status(IStatus.ERROR, "com.fenvavio.debugcommon", //$NON-NLS-1$
				"Cannot launch " + configuration.getName() + ": the MCU debugger (GDB) is not part of this plug-in")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}

/*
 * Stand-in for the CDT GDB launch helpers (org.eclipse.cdt.dsf.gdb.launching.LaunchUtils): the C
 * project a launch configuration names and the program file it runs (relative to the project, or
 * absolute).
 */
package org.eclipse.cdt.dsf.gdb.launching;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;

public class LaunchUtils {

	/**
	 * @return The C project named by the launch configuration
	 * @throws CoreException when it names no open C/C++ project
	 */
	public static ICProject getCProject(ILaunchConfiguration config) throws CoreException {
		String name = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
		ICProject cproject = name.isEmpty() ? null
				: CoreModel.getDefault().create(ResourcesPlugin.getWorkspace().getRoot().getProject(name));
		if (cproject == null || !cproject.exists()) {
			throw error("Not a valid C/C++ project: " + name); //$NON-NLS-1$
		}
		return cproject;
	}

	/**
	 * @return The absolute file-system path of the launch configuration's program
	 * @throws CoreException when no program is named or the file does not exist
	 */
	public static IPath verifyProgramPath(ILaunchConfiguration config, ICProject cproject) throws CoreException {
		String name = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, ""); //$NON-NLS-1$
		if (name.isEmpty()) {
			throw error("Program file not specified"); //$NON-NLS-1$
		}
		IPath path = new Path(name);
		if (!path.isAbsolute()) {
			path = cproject.getProject().getLocation().append(path);
		}
		if (!path.toFile().exists()) {
			throw error("Program file does not exist: " + path.toOSString()); //$NON-NLS-1$
		}
		return path;
	}

	private static CoreException error(String message) {
		return new CoreException(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf.gdb", message)); //$NON-NLS-1$
	}
}

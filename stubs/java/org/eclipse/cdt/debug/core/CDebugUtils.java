/*
 * Stand-in for CDT's debug helpers (org.eclipse.cdt.debug.core.CDebugUtils): the program file of a
 * launch configuration, as org.eclipse.cdt.dsf.gdb.launching.LaunchUtils finds it.
 */
package org.eclipse.cdt.debug.core;

import org.eclipse.cdt.dsf.gdb.launching.LaunchUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.ILaunchConfiguration;

public class CDebugUtils {
	public static IPath verifyProgramPath(ILaunchConfiguration config) throws CoreException {
		return LaunchUtils.verifyProgramPath(config, LaunchUtils.getCProject(config));
	}
}

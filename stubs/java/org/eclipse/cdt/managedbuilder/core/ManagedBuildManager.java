/*
 * Stand-in for CDT's managed build manager (org.eclipse.cdt.managedbuilder.core): the build
 * configurations that org.eclipse.cdt.core.model.CoreModel reads from the project, and the macro
 * provider that expands ${ProjName} and ${ConfigName} in their values.
 */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.IProject;

public class ManagedBuildManager {

	public static IConfiguration getConfigurationForDescription(ICConfigurationDescription description) {
		return (IConfiguration) description;
	}

	/**
	 * @return The project's build information, or null when it is not a C/C++ project
	 */
	public static IManagedBuildInfo getBuildInfo(IProject project) {
		return (IManagedBuildInfo) CoreModel.getDefault().getProjectDescription(project);
	}

	public static IBuildMacroProvider getBuildMacroProvider() {
		return (value, nonexistentMacrosValue, listDelimiter, contextType, contextData) -> ((CoreModel.Configuration) contextData)
				.resolve(value, nonexistentMacrosValue);
	}
}

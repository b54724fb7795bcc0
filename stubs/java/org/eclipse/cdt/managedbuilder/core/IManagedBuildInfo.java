/*
 * Stand-in for CDT's managed build information (org.eclipse.cdt.managedbuilder.core): the active
 * configuration; see org.eclipse.cdt.core.model.CoreModel.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedBuildInfo {
	String getConfigurationName();

	IConfiguration getDefaultConfiguration();
}

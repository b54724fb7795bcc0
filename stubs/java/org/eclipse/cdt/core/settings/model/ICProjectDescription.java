/*
 * Stand-in for CDT's project description (org.eclipse.cdt.core.settings.model); see CoreModel.
 */
package org.eclipse.cdt.core.settings.model;

public interface ICProjectDescription {
	ICConfigurationDescription[] getConfigurations();

	ICConfigurationDescription getActiveConfiguration();
}

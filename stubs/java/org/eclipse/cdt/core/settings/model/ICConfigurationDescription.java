/*
 * Stand-in for CDT's configuration description (org.eclipse.cdt.core.settings.model); see
 * CoreModel.
 */
package org.eclipse.cdt.core.settings.model;

public interface ICConfigurationDescription {
	String getId();

	String getName();

	ICBuildSetting getBuildSetting();
}

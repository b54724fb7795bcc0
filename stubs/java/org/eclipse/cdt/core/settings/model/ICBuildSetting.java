/*
 * Stand-in for CDT's build setting (org.eclipse.cdt.core.settings.model); see CoreModel.
 */
package org.eclipse.cdt.core.settings.model;

public interface ICBuildSetting {
	ICOutputEntry[] getOutputDirectories();
}

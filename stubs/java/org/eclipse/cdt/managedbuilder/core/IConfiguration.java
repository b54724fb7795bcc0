/*
 * Stand-in for CDT's managed build configuration (org.eclipse.cdt.managedbuilder.core); see
 * org.eclipse.cdt.core.model.CoreModel.
 */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.core.settings.model.extension.CBuildData;

public interface IConfiguration {
	String getId();

	String getName();

	String getArtifactName();

	String getArtifactExtension();

	CBuildData getBuildData();
}

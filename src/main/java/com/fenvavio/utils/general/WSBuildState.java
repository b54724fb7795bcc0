/*
 * The workspace's auto-build setting, switched off around explicit builds and put back after.
 */
package com.fenvavio.utils.general;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

public class WSBuildState {

	/**
	 * Sets the workspace's auto-build.
	 * @return Its value before
	 */
	public boolean setAutoBuild(boolean autoBuild) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceDescription description = workspace.getDescription();
		boolean previous = description.isAutoBuilding();
		if (previous != autoBuild) {
			description.setAutoBuilding(autoBuild);
			try {
				workspace.setDescription(description);
			} catch (CoreException e) {
				Reporter.log(e);
			}
		}
		return previous;
	}
}

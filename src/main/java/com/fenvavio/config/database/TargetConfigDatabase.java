/*
 * Finds the MCU settings of the workspace's projects by project name.
 */
package com.fenvavio.config.database;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

public class TargetConfigDatabase {
	private static final TargetConfigDatabase DEFAULT = new TargetConfigDatabase();

	public static TargetConfigDatabase getDefault() {
		return DEFAULT;
	}

	/**
	 * @return The MCU settings of the open project of this name, or null when there are none
	 */
	public TargetConfig findTargetConfig(String projectName) {
		if (projectName == null || projectName.isEmpty()) {
			return null;
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		if (!project.isOpen()) {
			return null;
		}
		return TargetConfig.read(project);
	}
}

/*
 * Stand-in for CDT's C project model element (org.eclipse.cdt.core.model.ICProject): the C view
 * of a workspace project.
 */
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IProject;

public interface ICProject {

	/**
	 * @return the workspace project this C project wraps
	 */
	IProject getProject();

	/**
	 * @return true if the project exists in the workspace
	 */
	boolean exists();

	/**
	 * @return the container of the project's binaries (see CoreModel)
	 */
	IBinaryContainer getBinaryContainer();
}

/*
 * Stand-in for CDT's project description manager (org.eclipse.cdt.core.settings.model); see
 * CoreModel.
 */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public interface ICProjectDescriptionManager {
	ICProjectDescription createProjectDescription(IProject project, boolean loadIfExists) throws CoreException;
}

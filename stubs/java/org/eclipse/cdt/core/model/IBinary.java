/*
 * Stand-in for CDT's binary (org.eclipse.cdt.core.model.IBinary): an ELF file of a C project. Its
 * path is project-relative, like the output directories of CoreModel's configurations.
 */
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

public interface IBinary {
	IResource getUnderlyingResource();

	IResource getResource();

	IPath getPath();
}

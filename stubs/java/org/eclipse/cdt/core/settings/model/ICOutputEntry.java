/*
 * Stand-in for CDT's output entry (org.eclipse.cdt.core.settings.model): a project-relative output
 * directory; see CoreModel.
 */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.runtime.IPath;

public interface ICOutputEntry {
	IPath getFullPath();
}

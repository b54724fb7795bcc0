/*
 * Stand-in for CDT's build data (org.eclipse.cdt.core.settings.model.extension); see CoreModel.
 */
package org.eclipse.cdt.core.settings.model.extension;

import org.eclipse.cdt.core.settings.model.ICOutputEntry;

public abstract class CBuildData {
	public abstract ICOutputEntry[] getOutputDirectories();
}

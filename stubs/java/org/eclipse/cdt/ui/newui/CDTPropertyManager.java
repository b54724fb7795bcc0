/*
 * Stand-in for CDT's property-page project description cache (org.eclipse.cdt.ui.newui): the
 * description that org.eclipse.cdt.core.model.CoreModel reads from the project.
 */
package org.eclipse.cdt.ui.newui;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;

public class CDTPropertyManager {
	public static ICProjectDescription getProjectDescription(IProject project) {
		return CoreModel.getDefault().getProjectDescription(project);
	}
}

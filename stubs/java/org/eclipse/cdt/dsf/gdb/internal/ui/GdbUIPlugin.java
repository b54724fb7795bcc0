/*
 * Stand-in for CDT's GDB UI plug-in class (org.eclipse.cdt.dsf.gdb.ui), of which only the image
 * lookup is used: the image of the named plug-in, or the workbench's own save image when that
 * plug-in is not installed (it is not, without CDT).
 */
package org.eclipse.cdt.dsf.gdb.internal.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class GdbUIPlugin extends AbstractUIPlugin {

	public static ImageDescriptor imageDescriptorFromPlugin(String pluginId, String imageFilePath) {
		ImageDescriptor desc = AbstractUIPlugin.imageDescriptorFromPlugin(pluginId, imageFilePath);
		return desc != null ? desc
				: PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT);
	}
}

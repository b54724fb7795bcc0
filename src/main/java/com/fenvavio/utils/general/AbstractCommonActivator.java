/*
 * Base of the plug-in activators: the UI plug-in life cycle with a post_start hook, and the log,
 * trace, report, image and data-file services that the plug-in's classes reach through
 * Activator.getDefault().
 */
package com.fenvavio.utils.general;

import java.io.File;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public abstract class AbstractCommonActivator extends AbstractUIPlugin {

	/** The bundle folder that holds the images */
	private static final String ICONS = "icons/"; //$NON-NLS-1$

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		post_start(context);
	}

	/**
	 * Called once the plug-in has started.
	 */
	public abstract void post_start(BundleContext context);

	public String getPluginID() {
		return getBundle().getSymbolicName();
	}

	public void trace(String msg) {
		Reporter.trace(getPluginID(), msg);
	}

	public void trace(Throwable e) {
		Reporter.trace(getPluginID(), e);
	}

	public void log(Throwable e) {
		log(e.getMessage(), e);
	}

	public void log(String msg, Throwable e) {
		getLog().log(new Status(e == null ? IStatus.INFO : IStatus.ERROR, getPluginID(), String.valueOf(msg), e));
	}

	public void reportError(String msg) {
		Reporter.reportError(getBundle().getHeaders().get("Bundle-Name"), msg); //$NON-NLS-1$
	}

	public void reportException(Throwable e) {
		Reporter.reportException(getBundle().getHeaders().get("Bundle-Name"), e); //$NON-NLS-1$
	}

	/**
	 * @param key The image name, as a file in the plug-in's icons folder (the extension may be left out)
	 * @return The image from the registry, declared first if absent; null when there is no such image
	 */
	public Image getImage(String key) {
		String id = key.toLowerCase();
		if (getImageRegistry().getDescriptor(id) == null) {
			declareImage(id);
		}
		return getImageRegistry().get(id);
	}

	/**
	 * Creates the descriptor of the bundle image of this name and registers it under the name.
	 * @return The descriptor, or null when the bundle has no such image
	 */
	protected ImageDescriptor declareImage(String key) {
		for (String name : new String[] { key, key + ".gif", key + ".png" }) { //$NON-NLS-1$ //$NON-NLS-2$
			URL url = FileLocator.find(getBundle(), new org.eclipse.core.runtime.Path(ICONS + name), null);
			if (url != null) {
				ImageDescriptor desc = ImageDescriptor.createFromURL(url);
				getImageRegistry().put(key, desc);
				return desc;
			}
		}
		return null;
	}

	/**
	 * @return The file of this name in the plug-in's state area; it may not exist
	 */
	public File getPluginDataFile(String name) {
		return getStateLocation().append(name).toFile();
	}

	/**
	 * @return The product-configuration value of this key, or null when there is none
	 */
	public String getConfigString(String key) {
		return Platform.getProduct() == null ? null : Platform.getProduct().getProperty(key);
	}
}

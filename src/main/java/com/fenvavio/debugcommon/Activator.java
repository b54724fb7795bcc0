/*
 * Plug-in activator that records itself in a static field when constructed, so other classes reach
 * it through getDefault(). It hands out image descriptors from the inherited image registry,
 * looking each one up under a lowercased key and declaring it through the inherited declareImage
 * when it is absent. initializeImageRegistry declares the four image-name constants up front.
 * post_start does nothing.
 */
package com.fenvavio.debugcommon;

import com.fenvavio.utils.general.AbstractCommonActivator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractCommonActivator {
	/**
	 * Null until the constructor runs, so getDefault() returns null before the platform has
	 * created the activator; if several instances are constructed, the last one wins.
	 */
	private static Activator instance_;
	
	private static void setInstance(Activator activator) {
		instance_ = activator;
	}
	
	/**
	 * @return The plug-in instance
	 */
	public static Activator getDefault() {
		return instance_;
	}

	public Activator() {
		super();
		setInstance(this);
	}
	
	/**
	 * @param id The image ID
	 * @return The image descriptor for the passed ID.
	 */
	public ImageDescriptor getImageDescriptor(String id) {

		// Make the ID lowercase
		String key = id.toLowerCase();
		
		// See if it is in the registry already
		ImageDescriptor im = getImageRegistry().getDescriptor (key);
		
		// If not, then create the image and add it to the registry.
		if (im == null) {
			 // Because the key was lowercased, "Shell.GIF" and "shell.gif" resolve to the same
			 // registry entry.
			 im = declareImage(key);
		}
		return im;
	}
	
	public String getUniqueIdentifier() {
		// Goes through getDefault() rather than this; the two are the same object once the single
		// activator exists.
		return getDefault().getBundle().getSymbolicName();
	}


	/** The NXP probe image */
	public static final String sIMG_PROBE =  "nxp_probe.png"; //$NON-NLS-1$
	
	/** The flash image name for 16x16 */
	public static final String  sIMG_FLASH16 = "flash16x16.gif"; //$NON-NLS-1$
	
	/** The flash image name for 64x64 */
	public static final String  sIMG_FLASH64 = "flash64x64.gif"; //$NON-NLS-1$
	
	/** The shell image name */
	public static final String  sIMG_SHELL = "shell.gif"; //$NON-NLS-1$
	
	@Override
	protected void initializeImageRegistry(final ImageRegistry reg) {
	    // declare base image
	    declareImage(sIMG_PROBE);

	    // The constants are already lowercase, so a later getImageDescriptor("SHELL.GIF")
	    // lowercases to "shell.gif" and matches this declared entry.
	    declareImage(sIMG_FLASH16);
	    declareImage(sIMG_FLASH64);
	    declareImage(sIMG_SHELL);
	}

	@Override
	public void post_start(BundleContext context) {
	}
	
  
}

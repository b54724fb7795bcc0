/*
 * Declares the factory that FlashExtension instantiates from a contribution's flashHandler
 * attribute, building an IFlashCommandOverride from the shell, discovery, target configuration and
 * selected resource.
 */
package com.fenvavio.debugcommon.flash;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.debugcommon.emulator.TargetDiscovery;

import org.eclipse.core.resources.IResource;
import org.eclipse.swt.widgets.Shell;

public interface IFlashDialogFactory{
	
	/**
	 * Creates the flash command override contributed through the
	 * 'com.fenvavio.ctrlcenter.flash' extension point.
	 */
   IFlashCommandOverride create(final Shell parentShell, final TargetDiscovery emulatorDiscovery, final TargetConfig targetConfig, final IResource selection);  
   
}

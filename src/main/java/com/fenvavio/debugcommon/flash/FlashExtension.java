/*
 * Wraps the contributions to the com.fenvavio.ctrlcenter.flash extension point, each keyed by vendor
 * and chip attributes. getEntries lists every contribution and places the generic-vendor ones
 * after the vendor-specific ones, so a caller scanning in order meets the specific matches first.
 * getFlashOverride instantiates the contribution's flashHandler factory and asks it for an
 * IFlashCommandOverride.
 */
package com.fenvavio.debugcommon.flash;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.debugcommon.emulator.TargetDiscovery;
import com.fenvavio.utils.general.Reporter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Shell;

public class FlashExtension {

	private static final String EXTENSION_ID = "com.fenvavio.ctrlcenter.flash"; //$NON-NLS-1$
	private static final String ATTRIBUTE_VENDOR = "vendor";
	private static final String ATTRIBUTE_FLASH_HANDLER = "flashHandler";
	private static final String ATTRIBUTE_CHIP = "chip";
	/**
	 * Compared by plain string equality in isGenericVendor, not used as a pattern here.
	 */
	private static final String GENERIC_VENDOR = ".*";
	private final String vendor;
	private final String chip;
	private final IConfigurationElement element;


	/**
	 * Apart from moving the generic entries to the end, the registry's order is kept within each
	 * group.
	 */
	public static FlashExtension[] getEntries(){
		List<FlashExtension> list = new ArrayList<FlashExtension>();
		List<FlashExtension> listGeneric = new ArrayList<FlashExtension>();
		IExtensionRegistry reg = Platform.getExtensionRegistry();

		IConfigurationElement[] extensions = reg.getConfigurationElementsFor(EXTENSION_ID);
		for (IConfigurationElement element : extensions) {
			FlashExtension ext = new FlashExtension(element);
			if (ext.isGenericVendor()) {
				listGeneric.add(ext);
			} else {
				list.add(ext);
			}
		}

		list.addAll(listGeneric);
		FlashExtension[] cfgEntries = new FlashExtension[list.size()];
		list.toArray(cfgEntries);

		return cfgEntries;
	}

	public FlashExtension(IConfigurationElement element) {
		this.element = element;
		this.vendor = element.getAttribute(ATTRIBUTE_VENDOR);
		this.chip = element.getAttribute(ATTRIBUTE_CHIP);
	}

	public boolean isGenericVendor() {
		return GENERIC_VENDOR.equals(vendor);
	}

	public String getChip() {
		return chip;
	}


	/**
	 * A new factory is instantiated on every call. If creation throws CoreException, the error is
	 * logged and null is returned.
	 */
	public IFlashCommandOverride getFlashOverride(Shell parentShell,TargetDiscovery targetDiscovery,TargetConfig targetConfig,IResource resource) {
		IFlashCommandOverride override = null;
		try {
			IFlashDialogFactory flashDialogFactory = (IFlashDialogFactory) element.createExecutableExtension(ATTRIBUTE_FLASH_HANDLER);
			override = flashDialogFactory.create(parentShell, targetDiscovery, targetConfig, resource);
		} catch (CoreException e) {
			Reporter.log(e);
		}
		return override;
	}

	public String getVendor() {
		return vendor;
	}


}

/*
 * Picks one IRedlinkData implementation from the com.fenvavio.emu.redlinkdata extension point and
 * caches it in a static field. Once an implementation is found, later instances reuse it without
 * querying the registry again. Only elements named redlink are considered, and the winner's class
 * attribute is instantiated.
 */
package com.fenvavio.debugcommon.emulator.common;

import com.fenvavio.debugcommon.IRedlinkData;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * This class is responsible for loading the IRedlinkData implementation from the extension registry of highest priority
 *
 */
public class RedlinkDataFactory {
	private static IRedlinkData redlinkData = null;
	
	public IRedlinkData getRedlinkData() {
		// null when no usable extension was found.
		return redlinkData;
	}
	
	public RedlinkDataFactory() {
		if(redlinkData == null) {
			// A null result is not remembered as found, so the next construction queries the
			// registry again.
			this.redlinkData = getHighestPriorityRedlink();
		}
	}
	
	/**
	 * Get the instance of IRedlinkData with the highest priority
	 * @return IRedlinkData instance, or null if not found
	 */
	private IRedlinkData getHighestPriorityRedlink() {
		IExtensionRegistry reg = Platform.getExtensionRegistry();
		IConfigurationElement[] extensions = reg.getConfigurationElementsFor("com.fenvavio.emu.redlinkdata");
		IConfigurationElement highestPriorityElement = null;
		for(IConfigurationElement element : extensions) {
			String name = element.getName();
			if(name.equals("redlink")) {
				// OK try this one...
				if(highestPriorityElement == null) {
					highestPriorityElement = element;
				} else {
					// Check priority
					int high = Integer.parseInt(highestPriorityElement.getAttribute("priority"));
					int cur = Integer.parseInt(element.getAttribute("priority"));
					// The lower priority number wins, and on a tie the later element replaces the
					// earlier; priorities 5, 2, 2 end on the third element. A missing or
					// non-numeric priority throws NumberFormatException out of the constructor.
					if(cur <= high) {
						highestPriorityElement = element;
					}
				}
			}
		}
		if(highestPriorityElement == null) {
			return null;
		}
		try {
			return (IRedlinkData) highestPriorityElement.createExecutableExtension("class");
		} catch (CoreException e) {
			// Failure to create the class returns null, the same result as when no extension
			// exists.
			return null;
		}
	}
}

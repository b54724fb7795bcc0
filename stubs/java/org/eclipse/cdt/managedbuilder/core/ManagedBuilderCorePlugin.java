/*
 * Stand-in for CDT's managed builder plug-in (org.eclipse.cdt.managedbuilder.core): its log, which
 * here is the platform log.
 */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;

public class ManagedBuilderCorePlugin {
	public static void log(CoreException e) {
		ILog.of(ManagedBuilderCorePlugin.class).log(e.getStatus());
	}
}

/*
 * Stand-in for CDT's build macro provider (org.eclipse.cdt.managedbuilder.macros); see
 * org.eclipse.cdt.managedbuilder.core.ManagedBuildManager.
 */
package org.eclipse.cdt.managedbuilder.macros;

public interface IBuildMacroProvider {
	public static final int CONTEXT_CONFIGURATION = 3;

	String resolveValueToMakefileFormat(String value, String nonexistentMacrosValue, String listDelimiter, int contextType,
			Object contextData) throws BuildMacroException;
}

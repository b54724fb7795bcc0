/*
 * Static helpers shared by the plug-ins: the host operating system, the install location and
 * its files.
 */
package com.fenvavio.utils.general;

import java.io.File;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

public class Utils {

	private static final String OS_NAME = System.getProperty("os.name"); //$NON-NLS-1$

	public static boolean isWindows() {
		return OS_NAME.startsWith("Windows"); //$NON-NLS-1$
	}

	public static boolean isWindowsXP() {
		return OS_NAME.equals("Windows XP"); //$NON-NLS-1$
	}

	public static boolean isWindows8() {
		return OS_NAME.startsWith("Windows 8"); //$NON-NLS-1$
	}

	public static boolean isLinux() {
		return OS_NAME.startsWith("Linux"); //$NON-NLS-1$
	}

	public static boolean isMacOSX() {
		return OS_NAME.startsWith("Mac OS X"); //$NON-NLS-1$
	}

	/**
	 * @return Whether this is a Linux with SELinux enforcing
	 */
	public static boolean isSELinux() {
		File enforce = new File("/sys/fs/selinux/enforce"); //$NON-NLS-1$
		try {
			return isLinux() && enforce.exists() && java.nio.file.Files.readString(enforce.toPath()).trim().equals("1"); //$NON-NLS-1$
		} catch (java.io.IOException e) {
			return false;
		}
	}

	/**
	 * @return The folder the product is installed in (its bin folder holds the programs and data files)
	 */
	public static org.eclipse.core.runtime.IPath getInstallHome() {
		return new org.eclipse.core.runtime.Path(new File(org.eclipse.core.runtime.Platform.getInstallLocation().getURL().getFile()).getAbsolutePath());
	}

	/**
	 * @return ".exe" on Windows, else ""
	 */
	public static String getExeExtension() {
		return isWindows() ? ".exe" : ""; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Looks for a program or data file in the product's tool folder, <install>/bin.
	 * @param file The file name
	 * @param executable Whether a program is looked for (both kinds live in bin/)
	 * @return The file, or null when it is not there
	 */
	public static File findInDirs(String file, boolean executable) {
		File found = getInstallHome().append("bin").append(file).toFile(); //$NON-NLS-1$
		return found.isFile() ? found : null;
	}

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}"); //$NON-NLS-1$

	/**
	 * Replaces each ${name} in the text by the value of the pair of that name (a null value by "").
	 * @param vars The pairs; may be null
	 * @param keepUndefined Whether a ${name} without a pair stays as written (else it is removed)
	 */
	public static String replaceVariables(String text, KeyValuePair[] vars, boolean keepUndefined) {
		Matcher m = VARIABLE.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String value = keepUndefined ? m.group() : ""; //$NON-NLS-1$
			if (vars != null) {
				for (KeyValuePair var : vars) {
					if (var.getKey().equals(m.group(1))) {
						value = var.getValue() == null ? "" : var.getValue(); //$NON-NLS-1$
						break;
					}
				}
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * @param name The name of a product configuration file, shipped in the config folder of the plug-in
	 * @return The file, or null when there is none (or when running outside the platform)
	 */
	public static File getConfigFile(String name) {
		org.osgi.framework.Bundle bundle = org.osgi.framework.FrameworkUtil.getBundle(Utils.class);
		java.net.URL url = bundle == null ? null : bundle.getEntry("config/" + name); //$NON-NLS-1$
		try {
			return url == null ? null : new File(org.eclipse.core.runtime.FileLocator.toFileURL(url).getPath());
		} catch (java.io.IOException e) {
			return null;
		}
	}

	public static boolean isWindows10() {
		return OS_NAME.startsWith("Windows 10"); //$NON-NLS-1$
	}

	/**
	 * Brings the Console view to the front of the active workbench page.
	 */
	public static void displayConsoleView() {
		org.eclipse.swt.widgets.Display.getDefault().syncExec(() -> {
			org.eclipse.ui.IWorkbenchWindow window = org.eclipse.ui.PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (window != null && window.getActivePage() != null) {
				try {
					window.getActivePage().showView(org.eclipse.ui.console.IConsoleConstants.ID_CONSOLE_VIEW);
				} catch (org.eclipse.ui.PartInitException e) {
					Reporter.log(e);
				}
			}
		});
	}

	/**
	 * @return Whether the product supports tools beyond its own (standard CDT launches): the
	 *         system property com.fenvavio.extendedTools
	 */
	public static boolean getExtendedToolsSupport() {
		return Boolean.getBoolean("com.fenvavio.extendedTools"); //$NON-NLS-1$
	}

	/**
	 * @return The folder of the connect scripts (*.scp), <install>/bin/Scripts
	 */
	public static IPath getScriptsHome() {
		return getInstallHome().append("bin").append("Scripts"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return The folder of the flash drivers (*.cfx), <install>/bin/Flash
	 */
	public static IPath getFlashHome() {
		return getInstallHome().append("bin").append("Flash"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Replaces ${ProjName} and ${project_loc} by the project's name and location, then the
	 * workbench's string variables (e.g. ${workspace_loc}); unknown variables stay as written.
	 */
	public static String replaceVariables(String text, org.eclipse.core.resources.IProject project) {
		KeyValuePair[] vars = project == null ? null : new KeyValuePair[] { new KeyValuePair("ProjName", project.getName()), //$NON-NLS-1$
				new KeyValuePair("project_loc", project.getLocation().toOSString()) }; //$NON-NLS-1$
		text = replaceVariables(text, vars, true);
		try {
			return org.eclipse.core.variables.VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(text, false);
		} catch (org.eclipse.core.runtime.CoreException e) {
			return text;
		}
	}

	/**
	 * Lists the program or data files in the product's tool folder, <install>/bin, whose names match.
	 * @param regex The pattern that the whole file name must match
	 * @param executable Whether programs are looked for (both kinds live in bin/)
	 * @return The files, never null
	 */
	public static File[] findFilesInDirs(String regex, boolean executable) {
		File[] found = getInstallHome().append("bin").toFile().listFiles((dir, name) -> name.matches(regex)); //$NON-NLS-1$
		return found == null ? new File[0] : found;
	}
}

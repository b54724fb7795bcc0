/*
 * Static helpers shared by the plug-ins: the host operating system, the install location and
 * its files.
 */
package com.fenvavio.utils.general;

import java.io.File;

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
}

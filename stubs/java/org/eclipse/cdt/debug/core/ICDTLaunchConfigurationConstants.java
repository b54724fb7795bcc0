/*
 * Stand-in for CDT's launch attribute names (org.eclipse.cdt.debug.core); the values are the launch
 * attribute keys the code also writes literally.
 */
package org.eclipse.cdt.debug.core;

public interface ICDTLaunchConfigurationConstants {
	public static final String ATTR_PROJECT_NAME = "org.eclipse.cdt.launch.PROJECT_ATTR"; //$NON-NLS-1$
	public static final String ATTR_PROGRAM_NAME = "org.eclipse.cdt.launch.PROGRAM_NAME"; //$NON-NLS-1$
	public static final String ATTR_PROJECT_BUILD_CONFIG_ID = "org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR"; //$NON-NLS-1$
	/** 0: never build, 1: always, 2: as the workbench preference says */
	public static final String ATTR_BUILD_BEFORE_LAUNCH = "org.eclipse.cdt.launch.ATTR_BUILD_BEFORE_LAUNCH_ATTR"; //$NON-NLS-1$
}

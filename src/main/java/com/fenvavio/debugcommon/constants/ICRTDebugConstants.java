/*
 * Shared string keys, all under the "com.fenvavio.ctrlcenter" prefix used by LAUNCH_ID, that name
 * launch-configuration attributes. The interface also holds a port value of zero and the
 * preference key for the stub's extended trace option. Launch configurations save their values
 * under these exact strings.
 */
package com.fenvavio.debugcommon.constants;

/**
 * Defines the constants for all the different names / IDs used in the debugger.
 */
public interface ICRTDebugConstants {

	/**
	 * DbgPrefsInitializer stores this 0 as the default for the stub server port preference.
	 */
	public final static int ANY_PORT = 0;

	// Launch configuration ID
	public final static String LAUNCH_ID = "com.fenvavio.ctrlcenter"; //$NON-NLS-1$

	// Configuration attribute IDs
	public final static String ATTR_TARGET_BASE = "com.fenvavio.ctrlcenter.targetbase"; //$NON-NLS-1$
	/**
	 * Changing any of these key strings makes values already saved in existing launch
	 * configurations unreachable under the new key.
	 */
	public final static String ATTR_TARGET_CONFIG = "com.fenvavio.ctrlcenter.targetconfig"; //$NON-NLS-1$
	public final static String ATTR_TARGET_NAME = "com.fenvavio.ctrlcenter.targetname"; //$NON-NLS-1$
	public final static String ATTR_CRT_INITIALIZED = "com.fenvavio.ctrlcenter.crtInit"; //$NON-NLS-1$
	public final static String ATTR_CRT_VERSION = "com.fenvavio.ctrlcenter.version"; //$NON-NLS-1$
	public final static String ATTR_SAVE_STATE = "com.fenvavio.ctrlcenter.saveState"; //$NON-NLS-1$
	public final static String ATTR_EMU_DETAILS = "com.fenvavio.ctrlcenter.OFSemuDetails"; //$NON-NLS-1$
	
	// Attribute used to indicate the probe that was last used to debug this configuration
	public final static String ATTR_EMU_SERIAL_MATCH = "com.fenvavio.ctrlcenter.serialNumber"; //$NON-NLS-1$
	
	// Internal attribute to disable the search all 
	public final static String ATTR_INTERNAL_HIDE_SEARCH_ALL = "com.fenvavio.ctrlcenter.hideSearchAll"; //$NON-NLS-1$
	
	// Attribute used to indicate that the main breakpoint will be hardware based.
	public final static String ATTR_MAIN_BREAKPOINT_HARDWARE = "com.fenvavio.ctrlcenter.mainBreakIsHardware"; //$NON-NLS-1$
	/**
	 * With no attribute stored, the main breakpoint stays non-hardware because this default is
	 * false.
	 */
	public final static boolean ATTR_MAIN_BREAKPOINT_HARDWARE_DEFAULT = false;
	
	// Attribute used to indicate the current wire type selected
	public final static String ATTR_CURRENT_WIRETYPE = "com.fenvavio.ctrlcenter.currentWireType"; //$NON-NLS-1$
	
	// Customise message trace for the stub with this option
	public final static String P_EXTENDED_DEBUG_TRACE = "CRTDebugTrace"; //$NON-NLS-1$
}

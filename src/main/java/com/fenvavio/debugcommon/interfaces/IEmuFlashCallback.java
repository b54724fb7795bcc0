/*
 * Gives emulator flash handlers what they need while building a flash command: the target
 * configuration and a script text looked up by a string id. The ID_ constants name the options and
 * operations that such a command can involve, for example mass or page erase, program, verify,
 * blank check, JTAG and clipboard use.
 */
package com.fenvavio.debugcommon.interfaces;

import com.fenvavio.config.database.TargetConfig;

public interface IEmuFlashCallback
	{
	/**
	 * These are plain string identifiers, and any code that reads or writes them must compare them
	 * literally. Their values, not their Java names, are what count at runtime, so ID_LOG_FLAG is
	 * the text "logFLag" with that exact casing.
	 */
	public static final String	ID_BASE					= "base";				//$NON-NLS-1$
	public static final String	ID_CRYSTAL				= "crystal";			//$NON-NLS-1$
	public static final String	ID_ERASE_MASS			= "erase_mass";			//$NON-NLS-1$
	public static final String	ID_ERASE_PAGES			= "erase_pages";		//$NON-NLS-1$
	public static final String	ID_FILE					= "file";				//$NON-NLS-1$
	public static final String	ID_ERASE				= "erase";				//$NON-NLS-1$
	public static final String	ID_RESURRECT_TAB		= "resurrect";			//$NON-NLS-1$
	/**
	 * Unlike its neighbours this constant has no ID_ prefix, but it is still a plain string
	 * identifier like the rest.
	 */
	public static final String	REDLINK_CONNECT_SCRIPT	= "redlink_connect_script";	//$NON-NLS-1$
	public static final String	ID_RESURRECT_TEXT		= "resurrectText";		//$NON-NLS-1$
	public static final String	ID_PLL					= "pll";				//$NON-NLS-1$
	public static final String	ID_PROGRAM				= "program";			//$NON-NLS-1$
	public static final String	ID_PROGRAM_ALL			= "program_all";		//$NON-NLS-1$
	public static final String	ID_VERIFY				= "verify";				//$NON-NLS-1$
	public static final String	ID_CHECK_BLANK			= "check_blank";		//$NON-NLS-1$
	public static final String	ID_CHECK_BLANK_ALL		= "check_blank_all";	//$NON-NLS-1$
	public static final String	ID_VENDOR				= "vendor";				//$NON-NLS-1$
	public static final String	ID_PACKAGE				= "package";			//$NON-NLS-1$
	public static final String	ID_PROGRAM_PAGES		= "program_pages";		//$NON-NLS-1$
	public static final String	ID_LOG_FLAG				= "logFLag";			//$NON-NLS-1$
	public static final String	ID_REOPEN				= "reopen";				//$NON-NLS-1$
	public static final String	ID_REPEAT				= "repeat";				//$NON-NLS-1$
	public static final String	ID_CLIPBOARD			= "clipboard";			//$NON-NLS-1$
	public static final String	ID_CLIPBOARD_EXEC		= "clipboard_exec";		//$NON-NLS-1$
	public static final String	ID_CONFIRM_COMMAND		= "confirm_command";	//$NON-NLS-1$
	public static final String	ID_JTAG					= "jtag";				//$NON-NLS-1$
	public static final String	ID_EXEC					= "exec";				//$NON-NLS-1$
	public static final String	ID_EXTENDED				= "extended";			//$NON-NLS-1$

	public TargetConfig getTargetConfig();
	/**
	 * Returns script text for the given id. Whether an unknown id yields null or an empty string
	 * depends on the implementation.
	 */
	public String getScript(String id);

	} // end of it::IEmuFlashCallback

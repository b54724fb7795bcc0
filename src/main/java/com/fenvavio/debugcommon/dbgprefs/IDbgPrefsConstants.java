/*
 * Preference key strings for the debugger plug-in. DbgPrefsInitializer uses them to set defaults
 * and DbgPrefsPage binds editors to them, both against the activator's preference store. Several
 * keys have a P_CFG_ twin with a "debug." prefix, which is a separate key from the plain one.
 * Persisted user settings are stored under these string values, so changing a value leaves earlier
 * settings behind under the old name.
 */
package com.fenvavio.debugcommon.dbgprefs;

/**
 * Constants used for the Plug-ins preferences
 *
 */
public interface IDbgPrefsConstants {

	/** Debugger timeout preference <code>String</code>. */
	public static final String P_DEBUGGER_TIMEOUT = "debuggerTimeout";

  /**
   * A distinct key from P_DEBUGGER_TIMEOUT; neither DbgPrefsInitializer nor DbgPrefsPage reads or
   * writes the P_CFG_ keys.
   */
  public static final String P_CFG_DEBUGGER_TIMEOUT = "debug.timeout";

  public static final String P_CFG_STREAM_ALL = "debug.stream_all";
  
	/** Stream all output including stub messages preference <code>Boolean</code>. */
	public static final String P_STREAM_ALL = "streamAll";

	/** Show console for debug <code>Boolean</code>. */
	public static final String P_DISPLAY_CONSOLE = "displayConsole";
	
	/** Treat warnings as notes <code>Boolean</code> preference. */
	public static final String P_WARNING_AS_NOTE = "warning_as_note";
	/**
	 * Twin of P_WARNING_AS_NOTE under the "debug." prefix.
	 */
	public static final String P_CFG_WARNING_AS_NOTE = "debug.warning_as_note";
	
	/** Debugger executable preference <code>String</code>. */
	public static final String P_DEBUGGER_NAME = "debuggerName";
	/**
	 * Twin of P_DEBUGGER_NAME, whose store default is "arm-none-eabi-gdb".
	 */
	public static final String P_CFG_DEBUGGER_NAME = "debug.name";
	
	/** Debugger executable startup options <code>String</code>. */
	public static final String P_DEBUGGER_INIT = "debuggerInit";
	/**
	 * Twin of P_DEBUGGER_INIT, which has no editor on DbgPrefsPage.
	 */
	public static final String P_CFG_DEBUGGER_INIT = "debug.init";
	
	/** Stub output preference <code>String</code>. */
	public static final String P_STUB_OUTPUT = "stuboutput";
	/**
	 * Twin of P_STUB_OUTPUT, whose value is one of "gdb", "stderr" or "server".
	 */
	public static final String P_CFG_STUB_OUTPUT = "debug.stuboutput";
	
	/** Console output */
	final static String P_STUB_OUTPUT_GDB = "gdb";
	
	/** Standard error */
	final static String P_STUB_OUTPUT_STDERR = "stderr";
	
	/** Network */
	final static String P_STUB_OUTPUT_SERVER = "server";
	
	/** Extended debug logging output*/
	final static String P_EXTENDED_LOGGING_DEBUG = "extendedLogging";
	
	/** Override semihosting settings */
	final static String P_OVERRIDE_SEMIHOSTING = "overrideSemihosting";

	/** Set semihosting state (if being overridden) */
	final static String P_SEMIHOSTING_STATE = "semihostingState";

	
	/**
	 * Interface fields are implicitly public, static and final, so the constants declared without
	 * "public" are still visible outside the package; this one defaults to false.
	 */
	final static String P_SHOW_PROGRESS_IN_LOG = "showProgressInLog";
	
	/**
	 * Defaults to true and is edited by the "Show extended debug messages" checkbox.
	 */
	final static String P_SHOW_EXTENDED_MESSAGES = "showExtended";
	
	/**
	 * Defaults to true in DbgPrefsInitializer.
	 */
	final static String P_DISPLAY_ASYNC_ERRORS = "displayAsyncErrors";
	
	/** IP Port to listen for log messages */
	final static String P_STUB_SERVER_PORT = "serverPort";
	
	/** Use the old HID probe library */
	final static String P_PROBE_USE_HID_PROBE = "probe_use_old";
	
	/** Ignore the HID probe library on Windows 8 */
	final static String P_PROBE_IGNORE_HID_WIN8 = "probe_ignore_hid_win8";
	
	/** Probe settle time after download */
	final static String P_PROBE_DOWNLOAD_SETTLE = "probe_settle";
	
	/** Settle time for driver installation */
	final static String P_DRIVER_SETTLE = "driver_settle";
	
	/** Always show JTAG configuration dialog*/
	final static String P_SHOW_JTAG_CONFIG = "showJtagConfig";

        /** SWV packet timeout */
        final static String P_SWV_PACKET_TIMEOUT = "swvPacketTimeout";

        /** Boot messages file */        
        final static String P_EXTENDED_BOOT_LOG_FILE = "bootLogFile";

        /** Override CreateConnection scripts */
        final static String P_TEMP_CONNECT_SCRIPTS = "TempConnectScripts";

        /** Allow non-stop mode */
        final static String P_NON_STOP = "debug.enable.nonstop";

        /** Stop GDB from automatically selecting the master core for multi-core devices */
        final static String P_DISABLE_MULTICORE_AUTOSELECT = "debug.disable.multicore.autoselect";
        
        /**
         * Defaults to true and has no editor on DbgPrefsPage, so only other code writing the store
         * can change it.
         */
        final static String P_USE_ENHANCED_PERIPHERAL_SERVICE = "debug.peripherals.enhanced";
}

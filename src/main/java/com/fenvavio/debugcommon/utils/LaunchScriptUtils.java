/*
 * Builds and answers queries about the launch-script replacement variables for one Eclipse launch
 * configuration. The constructor calls init, which reads the target-config XML stored in the
 * launch configuration and parses it into a TargetElementDB. It then turns that database's replace
 * properties into key/value pairs, with built-in vendor/package/core entries placed in front. If
 * the monitor is not cancelled, it runs probe and JTAG discovery and appends the discovered gdb
 * stub name. The instance queries (wire type, SWO/SWV, cache, attach, wire speed) all search the
 * resulting replacementVars array. Static helpers do the same lookups over a raw Properties array
 * without an instance. Resolving the wire type can write to the launch configuration and can block
 * on a dialog on the UI thread.
 */
package com.fenvavio.debugcommon.utils;

import com.fenvavio.config.database.ChipVendor;
import com.fenvavio.config.database.StubXMLUtilities;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.partssupport.AbstractLinkerScriptHandler;
import com.fenvavio.config.target.TargetElement;
import com.fenvavio.config.target.TargetElementDB;
import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.debugconfig.DbgCfgManager;
import com.fenvavio.debugcommon.emulator.TargetDiscovery;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;
import com.fenvavio.utils.automation.AutomationPreferences;
import com.fenvavio.utils.general.KeyValuePair;
import com.fenvavio.utils.general.Reporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.dsf.gdb.launching.LaunchUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Functions for interacting with launch scripts from a launch config.
 * 
 */
public class LaunchScriptUtils {
	/**
	 * Marker that getTargetName strips from the end of the stored target name.
	 */
	private static final String CURRENT = "(*)";

	/** debug level variable */
	public static final String VAR_DEBUG_LEVEL = "debug.level";
	/**
	 * minimum debug level.  Lower debug levels are raised to this value.
	 */
	public static final String VAR_DEBUG_LEVEL_MIN = "2";

	/**
	 * reserved variable.
	 */
	public static final String VAR_CRT_DEBUG_RESERVED = "internal.crt_debug_reserved";

	/** Interface name used in launch script */
	public static final String VAR_INTERNAL_DEBUG_INTERFACE = "internal.debug.interface";

	/** enable/disable gdb cacheing of memory reads */
	public static final String VAR_INTERNAL_CACHE = "internal.cache";

	/** list of the wire types available; a '*' marks the selected one */
	public static final String VAR_WIRETYPE = "internal.wiretype";

	/** whether the target supports SWO */
	public static final String VAR_HAS_SWO = "internal.has_swo";

	/** disable multi-occurrance swd selection */
	public static final String VAR_INTERNAL_MULTI_SWD = "internal.multi.swd";

	/** execute this command at the curent jtag pre-config point - before target is configured. */
	public static final String VAR_INTERNAL_JTAG_PRE_CONFIG_CMD = "internal.jtag.preconfig.cmd";

	/** execute this command at the curent jtag pre-config point - before connection and target reset. */
	public static final String VAR_INTERNAL_PRE_LAUNCH_COMMAND = "internal.prelaunch.command";
	/** set the semihost flag */
	public static final String VAR_INTERNAL_SEMIHOST = "internal.semihost";
	/** overide the core index */
	public static final String VAR_INTERNAL_CORE_INDEX = "internal.core.index";
	
	public static final String VAR_INTERNAL_RESET_HANDLING = "internal.resethandling";
	
	public static final String VAR_FLASH_DRIVER_RESET = "flash.driver.reset";

	/** run a script in gdb - no console.  Just the script */
	public static final String VAR_INTERNAL_RESET_SCRIPT = "internal.reset.script";

	/** run a script in gdb - no console. Just the script */
	public static final String VAR_INTERNAL_CONNECT_SCRIPT = "internal.connect.script";

	/**
	 * Key read by getWireSpeed.
	 */
	public static final String VAR_INTERNAL_WIRESPEED = "internal.wirespeed"; 

	public static final String VAR_SEMIHOST_AUTO = "auto";
	public static final String VAR_SEMHOST_ON = "on";
	
	public static final String JTAG = "jtag";
	/**
	 * Key whose value getRunContinue returns.
	 */
	public static final String RUN = "run";

	public static final String VAR_ADDITIONAL_OPTIONS = "misc.options";
	public static final String VAR_VECTOR_CATCH = "vector.catch";
	
	/**
	 * Filled by init. It stays null if init fails before getExtendedVars returns, and the instance
	 * lookups then return null because findVariable accepts a null array.
	 */
	private KeyValuePair[] 	   replacementVars;
	/**
	 * Set only when init gets as far as discovery. It stays null if the monitor was cancelled
	 * earlier or init failed.
	 */
	private TargetDiscovery    targetDiscovery;
	/**
	 * Raw replace properties from the target database, stored by getExtendedVars.
	 */
	private Properties[]       replaceProperties;
	
	/**
	 * Source of every attribute this class reads, and the target of the wire-type write in
	 * setCurrentWireType.
	 */
	private final ILaunchConfiguration launchConfig;
	
	
	/** 
	 * Returns a variable of launch script.
	 * 	
	 * @param replacementVars - variables to search
	 * @param key - key to search for
	 * @return the matching pair, or null if there is none
	 */
	private static KeyValuePair findVariable(KeyValuePair[] replacementVars, String key) {
		// Linear search where the first match wins. Because getExtendedVars puts the built-ins
		// first, a script variable also named "vendor" is shadowed by the built-in pair.
		if (replacementVars != null) {
			for (KeyValuePair replacementVar : replacementVars)
				if (replacementVar.getKey().equals(key))
					return replacementVar;
			return null;
		}
		else
			return null;
	}
	
	private static KeyValuePair[] getKeyValuePairs (Properties[] replaceProperties){
		// Same conversion, without collecting missing required properties.
		return getKeyValuePairs(replaceProperties, null);
	}
	
	/**
	 * 	Internal method for resolving variables from launch script properties.<br><br>
	 *  Variables for the following launch script properties:<br><ul>
	 * <li>sP_VAR<br>
	 * <li>sP_VALUE<br>
	 * <li>sP_TYPE<br></ul>
	 * <br><br>
	 *  Values of type boolean have their "value" equal to sP_VAR IF the value of sP_VALUE IS true.  If sP_VALUE
	 *  is false, then the value is an empty string.
	 * 
	 * @param replaceProperties - 
	 * @param missingRequired - if not null, any required properties that are missing their VALUE will be added to this list.
	 * 
	 * @return - the run-time evaluation of all replacement values for a launch configuration within a CDT project. 
	 */
	private static KeyValuePair[] getKeyValuePairs (Properties[] replaceProperties, ArrayList<Properties> missingRequired) {	
		// Output has exactly one pair per property, at the same index and in the same order, even
		// when the value is null.
		KeyValuePair[] replaceVars = new KeyValuePair[replaceProperties.length];
		for (int i=0;i<replaceProperties.length;i++) {
			Properties param       = replaceProperties[i];
			String     var         = param.getProperty(TargetElement.sP_VAR);
			String     value       = param.getProperty(TargetElement.sP_VALUE);
			// An empty default type lets the equalsIgnoreCase checks below run without a null
			// test.
			String     varType     = param.getProperty(TargetElement.sP_TYPE, new String());
			
			// A boolean variable maps to its own name or to an empty string. For example, var
			// "semihost" with value "true" gives ("semihost","semihost"), and value "false" or a
			// missing value gives ("semihost",""), since parseBoolean(null) is false.
			if (varType.equalsIgnoreCase("boolean")) {
				if (Boolean.parseBoolean(value))
					value = var;
				else
					value = new String();
			} else if (varType.equalsIgnoreCase("nullstring")) {
				// A blank value becomes null, so " " gives null, while a non-blank value is kept
				// untrimmed.
				if (value !=null && value.trim().length() == 0)
					value = null;
			}
			
			// Missing any required variables?
			if (missingRequired != null) {
				// The test uses the converted value, so a required boolean set to false (now "")
				// counts as missing.
				boolean required = Boolean.parseBoolean(param.getProperty(TargetElement.sP_REQUIRED));
				if (required)
					if (value == null || value.trim().length() == 0) {
						missingRequired.add(param);
					}
			}

			replaceVars[i] = new KeyValuePair(var, value);
		}
		return replaceVars;
	}
	
	public static String getVariable(Properties[] replaceProperties, String name){
		// The full pair array is rebuilt on every call, with no caching.
		KeyValuePair[]  replacementVars = getKeyValuePairs(replaceProperties);
		KeyValuePair kvp = findVariable(replacementVars, name);
		if (kvp != null)
			return kvp.getValue();
		else
			return null;
	}
	
	public static KeyValuePair getVariablePair(Properties[] replaceProperties, String name){
		KeyValuePair[]  replacementVars = getKeyValuePairs(replaceProperties);
		return findVariable(replacementVars, name);
	}
	

	public static Properties getProperties(Properties[] replaceProperties, String name){
		// Matches on the raw sP_VAR name and returns the first matching Properties, or null.
		for (Properties param: replaceProperties){
			String var   = param.getProperty(TargetElement.sP_VAR);
			if (var.equals(name))
				return param;
		}
		return null;
	}


	
	public static String getVariable(KeyValuePair[] variables, String name){
		KeyValuePair kvp = findVariable(variables, name);
		if (kvp != null)
			return kvp.getValue();
		else
			return null;
	}
	

    
    /**
     * The field initializer runs before the constructor body, so init always has a database to
     * parse into. updateTargetElementDB replaces it.
     */
    TargetElementDB targetElementDB = new TargetElementDB();
    
    public LaunchScriptUtils(ILaunchConfiguration launchConfig, IProgressMonitor monitor) {
    	// Discovery is enabled by default.
    	this(launchConfig, true, monitor);
    }
    
	/**
	 * @param launchConfig
	 * @param doDiscovery - enable/disable target discovery.
	 * @param monitor - progress monitor used for user feedback.
	 */
    public LaunchScriptUtils(ILaunchConfiguration launchConfig, boolean doDiscovery, IProgressMonitor monitor) {
    	// Must be assigned before init, because init and getProjectName both read from the launch
    	// configuration.
    	this.launchConfig = launchConfig;
    	init(null, doDiscovery, monitor);
	}

    
	/**
	 * Throw an exception to stop the launch
	 * @param msg - what to print as an error message
	 * @throws CoreException
	 */
	private void cancel(String msg) throws CoreException {
		// Aborts the calling chain. getExtendedVars catches this as a CoreException and cancels
		// the monitor.
		throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf.gdb", -1, msg, null));
	}
	

	/**
	 * Performs any necessary flash and memory configuration relative to the application location.
	 * @param command 
	 * @param monitor
	 * @return result of the memory configuration
	 */
	public String configureFlashAndMemory(String command, IProgressMonitor monitor) throws Exception{
	    StubXMLUtilities su = new StubXMLUtilities(getProjectName());    
		// verifyProgramPath gives the program file path, and dropping its last segment leaves the
		// folder that contains it. An invalid program path throws instead.
		IPath launchHome = CDebugUtils.verifyProgramPath(launchConfig).removeLastSegments(1);
		return su.configureFlashAndMemory(launchHome, command, monitor);
	}
	

	/**
	 * Exports the XML files for this launch configuration
	 * @param exportLocation
	 * @param monitor
	 */
	public void exportXML(IPath exportLocation, IProgressMonitor monitor) throws Exception {
	    // Writes the XML files for this launch's project into exportLocation.
	    StubXMLUtilities su = new StubXMLUtilities(getProjectName());    
	    su.generateXMLFiles(exportLocation);
	}
	

	/**
	 * Convenience method.
	 * @param key - variable to find/return the pair of.
	 * @return a KeyValuePair for this launch configuration, or null if not found.
	 */	
	public KeyValuePair findVariable(String key) {
		return findVariable(replacementVars, key);
	}
	
	/**
	 * @return the application path for this launch config.  null if not available.
	 */
	public IPath getApplicationPath() {
		try {
			// An invalid or missing program path is reported as null instead of an exception.
			return LaunchUtils.verifyProgramPath(launchConfig, getCProject());
		} catch (CoreException e) {
			return null;
		}
	}
	
	/**
	 * @return the C project associated with this launch config.
	 */
	public ICProject getCProject() throws CoreException{
		// Throws if the launch configuration has no resolvable C project.
		return LaunchUtils.getCProject(launchConfig);
	}
	
	
	/**
	 * Retrieves the target discovery object
	 * @return the target discovery associated with this launch config
	 */
	private TargetDiscovery getEmulatorInfo(String coreFilter, boolean doDiscovery, ILaunchConfiguration launchCfg, IProgressMonitor pm) throws CoreException  {
		SubMonitor subMon = SubMonitor.convert(pm);
		// An UNKNOWN total shows the progress as indeterminate.
		subMon.beginTask(TargetDiscovery.getProgressName(), IProgressMonitor.UNKNOWN);
		// An object is returned even when discovery is off, but it then holds no probe or JTAG
		// results.
		TargetDiscovery targetDiscovery = new TargetDiscovery(this);
		
		// The order matters: probe discovery first, then JTAG discovery with the core filter, then
		// the emulator is closed.
		if (doDiscovery) {
			targetDiscovery.probeDiscovery(launchCfg, subMon, true);			
			targetDiscovery.jtagDiscovery(coreFilter, subMon);
			targetDiscovery.closeEmulator();
		}
		subMon.done();
		return targetDiscovery;
	}

	
	
	
	/**
	 * Builds the replacement variables from the built-in target values and the user settings.
	 * The monitor is cancelled if required options are missing.
	 * 
	 * @param db
	 * @param configuration
	 * @param projectName
	 * @param monitor
	 * @return the replacement variables
	 * @throws CoreException
	 */
	private KeyValuePair[] getExtendedVars(TargetElementDB db, ILaunchConfiguration configuration, String projectName, IProgressMonitor monitor) throws CoreException {
		// Returned unchanged if processProperties throws, so a cancelled launch yields an empty
		// array.
		KeyValuePair[] replaceVariables = new KeyValuePair[0];
		
		try {
			String pkg = null, vendor = null, flashDriver = null, core = null;
			        							
			// Without a target config all built-in values stay null. flash.driver is null in every
			// case.
			TargetConfig targetConfig = TargetConfig.findTargetConfig(projectName);
			if (targetConfig != null) {
				pkg          = targetConfig.getVendorPackage().getChip();
				vendor       =  targetConfig.getVendorPackage().getVendor();
				core         =   targetConfig.getProcessor();
				flashDriver  = null;
			}

			
			// merge puts these pairs ahead of the script variables, so lookups of these keys
			// always find the built-ins.
			KeyValuePair[] builtin = new KeyValuePair[] {
				new KeyValuePair("vendor",       vendor),
				new KeyValuePair("package",      pkg),
				new KeyValuePair("core",         core),
				new KeyValuePair("flash.driver", flashDriver),
				new KeyValuePair("extra",        new String()),
			};
			
			// Get user settings and the properties required to interpret them.
			replaceProperties  = db.getReplaceProperties();
			// May throw via cancel when required options are missing and the handler asks to stop.
			replaceVariables   = processProperties(targetConfig, db, configuration,	replaceProperties);

			/* Force the debug level to observe the minimum constraint.*/
			KeyValuePair debugLevel = findVariable(replaceVariables, VAR_DEBUG_LEVEL);
			if (debugLevel !=  null) {
				String level = debugLevel.getValue();
				// A value that does not parse, or none, stays 0 and is raised to the minimum. With a
				// minimum of 2: "1" becomes "2", "abc" becomes "2", and "0x3" decodes to 3 and is kept.
				int dbgLevel          = 0;
				
				try {
					if (level != null)
						dbgLevel      = Integer.decode(level);
				} catch (NumberFormatException ex) {
					//do nothing
				}

				if (dbgLevel < Integer.decode(VAR_DEBUG_LEVEL_MIN)) {
					// The pair is mutated in place inside replaceVariables, so no reassignment is
					// needed.
					debugLevel.setValue(VAR_DEBUG_LEVEL_MIN);
				}
			}
				
			replaceVariables = merge(builtin, replaceVariables);
		} catch (CoreException e) {
			// Cancelling the monitor is the signal init checks to skip discovery.
			monitor.setCanceled(true);
		} catch (Exception e) {
			// Other failures are reported but leave the monitor uncancelled, so init still
			// continues to discovery.
			Activator.getDefault().reportException(e);
		}
		
		return replaceVariables;
	}
	
	private String getPropertyFromScript(String type, String property) throws CoreException {
		// Reads from whichever database is current, including one set by updateTargetElementDB.
		return targetElementDB.getPropertyFromScript(type, property);
	}

	/**
	 * For this launchconfiguration, should SWV be enabled? Only with SWD and SWO;
	 * without a wire type the script default is used.
	 * 
	 * @return
	 */
	public boolean getSwv() {
		try {
			// Resolving the wire type may persist a choice or prompt the user.
			IJtagDiscovery.WireType wireType = getWireType();
			if (wireType != null) {
				// SWO can only be on with SWD. Any other wire type gives false.
				if(wireType.isSwd())
					return getSwo();
				else
					return false;
			} else {
				// Return the default value.
				return Boolean.parseBoolean(getPropertyFromScript(null, TargetElement.sP_SWV));
			}
		} catch (CoreException e) {
			// Any CoreException here gives false.
			return false;
		}
	}


	/** Does this launch configuration use  SWO?
	 */
	public boolean getSwo() {
		// A missing pair or a null value gives false. Otherwise parseBoolean applies, so only
		// "true" (any case) gives true.
		KeyValuePair hasSWO = findVariable(replacementVars, VAR_HAS_SWO);

		if (hasSWO != null && hasSWO.getValue() != null)
			return Boolean.parseBoolean(hasSWO.getValue());
		else
			return false;
	}
	
	public boolean hasConnectScript() throws IOException {
		// Depends only on the target config's connect script, not on the replacement variables.
		if (getConnectScript() != null)
			return true;
		else
			return false;
	}
    	

	/**
	 * Return the wirespeed of this launch configuration
	 * @return the wirespeed, or null if not set
	 */
	public String getWireSpeed() {
		KeyValuePair wirespeed = findVariable(VAR_INTERNAL_WIRESPEED);
		if (wirespeed != null) {
			return wirespeed.getValue();
		}
		
		return null;
	}

	public String getLaunchConfigName() {
		// Name of the launch configuration as stored.
		return launchConfig.getName();
	}


	public String getProjectName() throws CoreException{
		// Goes through the C project, unlike the private overload, which reads the project
		// attribute directly.
		return getCProject().getProject().getName();
	}

	
	/** 
	 * Get all replacement vars for this launch configuration
	 * @return
	 */
	public KeyValuePair[] getReplacementVars() {
		// Returns the internal array itself, so setValue on its pairs changes what later lookups
		// see.
		return replacementVars;
	}
	
	public String getRunContinue() {
		// Returns the value of the "run" variable, or null if there is none.
		KeyValuePair run = findVariable(RUN);
		return run != null ? run.getValue() : null;
	}
	/**
	 * 
	 * @param scriptType - type of the script to return
	 * @return the script commands, or an empty array on error
	 */
	public String[] getScript(String scriptType) {
		// An empty array is the result when the database lookup fails. The failure is reported,
		// not thrown.
		String[] commands=new String[0];
		try {
			commands = targetElementDB.getScript(scriptType);
		}
		catch (Exception e) {
			Reporter.reportException(getClass().getSimpleName(), e);
		}
		return commands;
	}


	private String getProjectName(ILaunchConfiguration configuration) throws CoreException {
		// Reads the CDT project attribute, with null when it is absent.
		return configuration.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", (String) null);
	}

	
	public String getConnectScript() {
		try {
			// Looks up the target config by the project attribute. No target config or a
			// CoreException gives null.
			TargetConfig tc = TargetConfig.findTargetConfig(getProjectName(launchConfig));
			return tc != null ? tc.getConnectScript() : null;
		} catch (CoreException e) {
			return null;
		}
	}
	
	
	/**
	 * @return target discovery object for this launch config.
	 */
	public TargetDiscovery getTargetDiscovery() {
		return targetDiscovery;
	}
	
	


	public String getTargetName() throws CoreException {
		// An empty default keeps the suffix check free of a null test.
		String name = launchConfig.getAttribute("com.fenvavio.ctrlcenter.targetbase", new String());
		// Only a trailing marker is removed: "Board(*)" becomes "Board", while "A(*)B" is returned
		// unchanged.
		if(name.endsWith(CURRENT)){
			int end = name.lastIndexOf(CURRENT);
			name = name.substring(0, end);
		}
		return name;
	}

	
	/**
	 * Initialize all variables for this object
	 * @param coreFilter - core filter for JTAG discovery
	 * @param doDiscovery - enable/disable target discovery
	 * @param monitor
	 */
    private void init(String coreFilter, boolean doDiscovery, IProgressMonitor monitor){
    	String configXML = new String();
    	try {
	    	configXML = launchConfig.getAttribute("com.fenvavio.ctrlcenter.targetconfig", new String());
	    	// The project name is resolved before the empty check, so a missing project fails
	    	// first.
	    	String projectName = getProjectName();
	    	
	    	// An empty XML is turned into an exception that the catch below logs, leaving
	    	// replacementVars and targetDiscovery unset.
	    	if(configXML == null || configXML.trim().length() == 0){
				throw new CoreException(new Status(IStatus.ERROR, Activator.getDefault().getPluginID(), "Internal error: debug configuration is empty"));
			}
	    	
			TargetConfig targetConfig = TargetConfig.findTargetConfig(projectName);
			
			// Parsing must come first, because getExtendedVars reads the replace properties from
			// this database.
			targetElementDB.parseConfig(configXML, "com.fenvavio.ctrlcenter.targetconfig", null, targetConfig);
			
			replacementVars = getExtendedVars(targetElementDB, launchConfig, projectName, monitor);
			
			// Skips discovery when getExtendedVars cancelled the monitor because required options
			// were missing.
			if (!monitor.isCanceled()) {
				targetDiscovery = getEmulatorInfo(coreFilter, doDiscovery, launchConfig, monitor);
			}
			
			if (!monitor.isCanceled()) {
				// Adds only the gdb stub name from discovery.
				replacementVars = mergeTargetDiscovery(replacementVars, targetDiscovery);
			}
			
			
		}
		catch(Exception e) {
			// Every failure is logged only, so the constructors never throw and callers must allow
			// for null state.
			Reporter.log(e);
		}
		
	}
    
	
	/**
	 * Concatenates the two arrays; no values are merged.
	 * @param one
	 * @param two
	 * 
	 * @return
	 */
	private KeyValuePair[] merge(KeyValuePair[] one, KeyValuePair[] two) {
		// Plain concatenation: one comes first, then two, and duplicate keys are kept.
		KeyValuePair[] merged = new KeyValuePair[one.length+two.length];
		System.arraycopy(one, 0, merged, 0, one.length);
		System.arraycopy(two, 0, merged, one.length, two.length);
		return merged;
	}


	/**
	 * Merge ~ add the target's emulator configuration and discovery information to the replacment vars.
	 * This code does not use TargetConfig to perform the merge.
	 * 
	 * @param replacementVars
	 * @param targetDiscovery
	 * @return
	 */
	private KeyValuePair[] mergeTargetDiscovery(KeyValuePair[] replacementVars, TargetDiscovery targetDiscovery) {
		// Appends "gdb.stub" at the end only when a discovery object exists and reports a stub
		// name.
		if (targetDiscovery != null) {
			String gdbStub = targetDiscovery.getEmulatorStubName();
			if (gdbStub != null)				
				replacementVars = merge(replacementVars, 
						new KeyValuePair[]{new KeyValuePair("gdb.stub",  gdbStub)});
		}
		return replacementVars;
	}

	
	/**
	 * Resolves the properties to key/value pairs and handles missing required values.
	 */
	private KeyValuePair[] processProperties(TargetConfig targetConfig, TargetElementDB db, ILaunchConfiguration configuration, Properties[] replaceProperties) throws CoreException {
		ArrayList<Properties> missingRequired = new ArrayList<Properties>();

		// Get the key/value pairs that result from user-selected values and/or defaults
		missingRequired.clear();
		// Collects every required property whose converted value is null or blank.
		KeyValuePair[]replaceVars = getKeyValuePairs(replaceProperties, missingRequired);
        
        // Handle  missing required values
        if(missingRequired.size() > 0) {
        	DbgCfgManager cfgMgr = DbgCfgManager.getDefault();
        	String configName = db.getName();
        	// A true result from the handler aborts the launch. With false, the launch proceeds
        	// with the missing values.
        	if(cfgMgr.invokeRequiredhandler(configName, db, configuration, missingRequired, targetConfig))
        		cancel("Missing required options in Debug configuration");
        }

		return replaceVars;
	}
	
	/**
     * Calls findVariable and sets the value
     * @param key
     * @param value
     */
	public void setScriptValue(String key, String value){
		// Unknown keys are ignored silently. A found pair is changed in place.
		KeyValuePair pair =findVariable(key);
    	if (pair != null)
    		pair.setValue( value);
	}
	

	public void updateTargetElementDB(TargetElementDB targetElementDB, IProgressMonitor monitor) {
		this.targetElementDB = targetElementDB;
		// Reruns the whole initialization, with discovery enabled, against the new database,
		// overwriting the previous variables and discovery result.
		init(null, true, monitor);
	}
	
	
	public static IJtagDiscovery.WireType getWireType(Properties[] props) {
		// The static path has no launch configuration, so only the old-style debug interface
		// variable decides, with SWD as the default.
		return getOldWireType(getKeyValuePairs(props));
	}
	
	/**
	 * @return true if gdb memory caching is disabled;
	 *         false if it is enabled or not set
	 */
	public boolean isCacheDisabled() {
		// A missing or blank value means caching stays enabled.
		KeyValuePair cacheVar = findVariable(replacementVars, LaunchScriptUtils.VAR_INTERNAL_CACHE);

		String cacheState = null;
		if (cacheVar != null) {
			String value = cacheVar.getValue();
			if (value != null && !value.isEmpty()) {
				cacheState = value.trim().toLowerCase();
			}
		}

		if (cacheState == null) {
			return false;
		}

		// Any value not starting with "ena" disables caching: "Enabled" gives false, while
		// "disabled" or "off" gives true.
		return !cacheState.startsWith("ena");
	}

	
	/**
	 * @return true if the launch should only attach to the target;
	 *         slave cores use their own attach setting when present
	 */
	public boolean isAttachOnly() {

		// The slave-specific value is used only when the pair exists and the core is a slave. Any
		// exception, including from isSlave, is logged and gives false.
		KeyValuePair attachSlave = findVariable("internal.attach.slave");
		try {
			if(attachSlave != null && isSlave()){
				return Boolean.parseBoolean(attachSlave.getValue());
			}
			else{
				KeyValuePair attach   = findVariable("attach"); 
				// Falls back to the general "attach" variable.
				return Boolean.parseBoolean(attach.getValue());
			}
		}
		catch (Exception e) {
			Reporter.log(e);
			return false;
		}
	}

	/**
	 * Checks if a core is a slave or not.
	 * @return true if the core is a slave. 
	 * @throws CoreException 
	 */
	private boolean isSlave() throws CoreException{
		IProject project = getCProject().getProject();
		TargetConfig tc = TargetConfig.findTargetConfig(project.getName());
		ChipVendor chip = tc.getVendorPackage();
		// The multicore information comes from the linker-script entry for the project's vendor,
		// processor and chip.
		AbstractLinkerScriptHandler lse = AbstractLinkerScriptHandler.findEntry(chip.getVendor(), tc.getProcessor(), chip.getChip(), project, 0);
		// A missing multicore information block means the core is not a slave.
		if(lse.getMulticoreInfo() != null && lse.getMulticoreInfo().isPotentialSlave(null, chip.getVendor(),chip.getChip(), lse.adaptCore(tc.getProcessor(), project)))
			return true;
		else
			return false;
	}

	
	public IJtagDiscovery.WireType getWireType() {
		// The instance form may save a choice to the launch configuration or open a dialog.
		return getWireType(replacementVars);
	}
	
	/**
	 * Return the wire type of this launch config, as follows:
	 * 1. If the launch configuration has a stored wire type,
	 *    that is the wire type; then
	 * 2. If there are multiple options of wire type, then ask the user
	 *    which one to use and store the answer in the launch configuration.
	 * 3. If not multiple options, find the old-style wire type.
	 * 4. default to SWD
	 * 
	 * @param vars
	 * @return
	 */
	private IJtagDiscovery.WireType getWireType(KeyValuePair[] vars) {
		// First the type stored in the launch configuration, then the available-type list, then
		// the old-style interface variable.
		IJtagDiscovery.WireType wireType = getCurrentWireType(vars);
		if (wireType != null)
			return wireType;
		
		wireType = getNewWireType(vars);
		if (wireType != null) {
			// The choice is persisted so the next call returns it at the first step without
			// prompting again.
			setCurrentWireType(vars, wireType);
			return wireType;
		}
		
		return getOldWireType(vars);
	}
	

	private static IJtagDiscovery.WireType getOldWireType(KeyValuePair[] vars) {
		KeyValuePair debugInterfaceVar = findVariable(vars, LaunchScriptUtils.VAR_INTERNAL_DEBUG_INTERFACE);

		String debugInterface = null;
		if (debugInterfaceVar != null) {
			String value = debugInterfaceVar.getValue();
			if (value != null && !value.isEmpty()) {
				debugInterface = value.trim().toLowerCase();
			}
		}

		// if debugInterface is null, default to SWD
		if (debugInterface == null) {
			// A missing or blank interface means SWD.
			return IJtagDiscovery.WireType.SWD;
		}

		// The value is upper-cased before the enum lookup, so " swd " gives SWD. An unknown name
		// makes valueOf throw IllegalArgumentException.
		return IJtagDiscovery.WireType.valueOf(debugInterface.toUpperCase());
	}
	
	private void setCurrentWireType(KeyValuePair[] vars, IJtagDiscovery.WireType type){
		try {
			// The attribute is written through a working copy and saved. If the save fails, the
			// type is simply not persisted.
			ILaunchConfigurationWorkingCopy wc = launchConfig.getWorkingCopy();
			wc.setAttribute("com.fenvavio.ctrlcenter.currentWireType", type.toString());
			wc.doSave();
		}
		catch (CoreException e) {}

		
	}
	
	private IJtagDiscovery.WireType getCurrentWireType(final KeyValuePair[] vars){
		try {
			String wireType = launchConfig.getAttribute("com.fenvavio.ctrlcenter.currentWireType", (String)null);
			// Null or empty means no stored type. A stored name that is not a valid constant is
			// caught below and also gives null.
			if(wireType == null || wireType.isEmpty())
				return null;
			else
				return IJtagDiscovery.WireType.valueOf(wireType);
		}
		catch (Exception e){
			return null;
		}
	}
	

	private IJtagDiscovery.WireType getNewWireType(final KeyValuePair[] vars) {
		// A one-element array lets the anonymous Runnable return its result.
		final IJtagDiscovery.WireType[] selectedWireType = new IJtagDiscovery.WireType[1];

		KeyValuePair availableWireTypes = findVariable(vars, LaunchScriptUtils.VAR_WIRETYPE);
		if (availableWireTypes != null) {
			if (availableWireTypes.getValue() != null) {
				String wireType  = availableWireTypes.getValue();
				// For example, "SWD*,JTAG" splits into ["SWD*","JTAG"], and the starred entry is
				// stripped to "SWD" and selected. With no star, wireType stays the whole list,
				// such as "SWD,JTAG", and the enum lookup below fails. The stripped name is also
				// written back into the array shown by the dialog, and with several stars the last
				// one wins.
				final String[] wireTypes = wireType.split(",");

				for(int i = 0; i < wireTypes.length; i++){
					if (wireTypes[i].contains("*"))
						wireType = wireTypes[i] = wireTypes[i].replaceAll("\\*", "");
				}

				// an invalid wire type is ignored here and handled below
				try {
					// Enum lookup is case-sensitive and matches the whole string.
					selectedWireType[0] = IJtagDiscovery.WireType.valueOf(wireType);
				} catch (IllegalArgumentException e) {
					//ignore - handled below
				}

				// default to SWD, then let the user choose on the UI thread
				if (selectedWireType[0] == null) {
					selectedWireType[0] = IJtagDiscovery.WireType.SWD;
					// syncExec blocks the calling thread until the dialog on the UI thread returns
					// its choice.
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							selectedWireType[0] = selectWireType(Display.getDefault().getActiveShell(), wireTypes);
						}
					});
				}
			}
		}
		return selectedWireType[0];
	}


	private IJtagDiscovery.WireType selectWireType(Shell shell, String[] wireTypes) {
		SwdJtagSelectionDialog dialog = new SwdJtagSelectionDialog(shell, wireTypes);

		// In automated runs the dialog is never opened and supplies its automated choice.
		if(AutomationPreferences.isDebugAutomated()){
			return dialog.getWireType(true);
		}
		else {
			while(dialog.open() != Window.OK);
			return dialog.getWireType();
		}
	}
	
}

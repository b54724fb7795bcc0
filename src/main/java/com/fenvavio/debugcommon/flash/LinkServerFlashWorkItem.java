/*
 * Builds and runs the command lines for LinkServer flash operations, which concrete work items
 * refine through buildSpecifcCommand. buildCommand resolves the project's TargetConfig and probe
 * discovery, asks the subclass for its operation-specific arguments, then adds the flash driver,
 * memory map and part-support options, and finally lets the first matching FlashExtension override
 * the whole command. flashAction then runs the finished command on the UI thread with the native
 * environment and turns a non-zero exit or an exception into a thrown Exception. The protected
 * getters read each setting either from launch-configuration replacement variables or, when no
 * launch is given, from the handler's probe or advanced options.
 */
package com.fenvavio.debugcommon.flash;

import com.fenvavio.config.database.ChipVendor;
import com.fenvavio.config.database.ConfigInfo;
import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.StubXMLUtilities;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.partssupport.AbstractDbgCfg;
import com.fenvavio.config.info.InfolistDB;
import com.fenvavio.config.target.TargetElement;
import com.fenvavio.config.target.TargetElementDB;
import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.debugconfig.DbgCfgManager;
import com.fenvavio.debugcommon.emulator.CRTLaunchConfigHandler;
import com.fenvavio.debugcommon.emulator.TargetDiscovery;
import com.fenvavio.debugcommon.interfaces.IEmus;
import com.fenvavio.debugcommon.utils.CRTDebugUtils;
import com.fenvavio.debugcommon.utils.LaunchScriptUtils;
import com.fenvavio.utils.general.ExecCommand;
import com.fenvavio.utils.general.ExecCommandWithProgress;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.xmlparser.AbstractXMLElement;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.swt.widgets.Display;

/**
 * Abstract class containing functions which are useful across the workitems in the package 
 * associated with linkserver operations.
 */
public abstract class LinkServerFlashWorkItem extends AbstractFlashWorkItem {

	/**
	 * Returned by both reset-handling getters when the launch variable is missing or empty.
	 */
	private static final String DEFAULT_VECT_RESET = Messages.LinkServerFlashWorkItem_3; 

	// Linkserver options
	protected static final String OPT_CONNECT_SCRIPT = "--ConnectScript"; //$NON-NLS-1$ // no prefix
	/**
	 * The leading space lets this be appended straight onto an existing command string.
	 */
	protected static final String OPT_VECT_RESET = " --reset"; //$NON-NLS-1$
	protected static final String OPT_FLASH_RESET = " --flash-driver-reset"; //$NON-NLS-1$

	
	/**
	 * The trailing space separates the option from the file argument that is concatenated after
	 * it.
	 */
	protected static final String OPT_LOAD = "--flash-load "; //$NON-NLS-1$
	protected static final String OPT_LOAD_EXEC = "--flash-load-exec "; //$NON-NLS-1$
	/**
	 * Ends in '=' so the base address is concatenated with no separator, for example
	 * "--load-base=" followed by the address text.
	 */
	protected static final String OPT_BASE = "--load-base="; //$NON-NLS-1$

	public static final String OPT_PROGRESS = "-g"; 

	protected static final String OPT_MASS = "--flash-mass-load"; //$NON-NLS-1$
	protected static final String OPT_MASS_EXEC = "--flash-mass-load-exec"; //$NON-NLS-1$

	// Verifies when flashing
	protected static final String OPT_VERIFY = "--flash-verify"; //$NON-NLS-1$
	// Check sectors are blank when flashing
	protected static final String OPT_CHECK_BLANK = "--flash-check-file"; //$NON-NLS-1$
	
	public static final String OPT_LOG = "--debug"; //$NON-NLS-1$
	public static final String OPT_DEFAULT_LOG = "2"; //$NON-NLS-1$
	protected static final String OPT_PACKAGE = "-p "; //$NON-NLS-1$
	public static final String OPT_VENDOR = "--vendor"; //$NON-NLS-1$
	protected static final String OPT_EMU = "-e"; //$NON-NLS-1$
	
	protected static final String OPT_MASS_ERASE = "--flash-mass"; //$NON-NLS-1$
	protected static final String OPT_CONNECT = "--connect"; //$NON-NLS-1$

	// Check sectors are blank when flashing
	protected static final String OPT_CHECK_BLANK_ALL = "--flash-check"; //$NON-NLS-1$
	
	protected static final String OPT_FLASH_AREA_FIRST =  "--area flash"; //$NON-NLS-1$
	
	protected static final String OPT_ERASE = "--flash-erase"; //$NON-NLS-1$
	protected static final String OPT_VC = "--vc"; //$NON-NLS-1$


	/**
	 * Loaded once when the class initialises and shared by every work item; buildCommand tries its
	 * entries in array order.
	 */
	static FlashExtension[] flashExtensions = FlashExtension.getEntries();
	
	public LinkServerFlashWorkItem(String title, AbstractNXPLaunchConfigHandler handler) {
		super(title, handler);
	}

	@Override
	protected void flashAction(final IProgressMonitor monitor, final String command) throws Exception {
		
		// Starts from the launch manager's native environment with key case preserved, so the
		// child process inherits the user's environment.
		Map<String, String> lsEnv = DebugPlugin.getDefault().getLaunchManager().getNativeEnvironmentCasePreserved();
		
		// Passing through the trace environment string with this one 		
		String crtDebugTrace = CRTDebugUtils.getPreference("CRTDebugTrace"); //$NON-NLS-1$
		
		// The trace variable is only added when the preference is non-empty; otherwise whatever
		// the native environment already holds is passed on unchanged.
		if (crtDebugTrace!=null && !crtDebugTrace.isEmpty()) {
			lsEnv.put("CRT_DEBUG_TRACE", crtDebugTrace); //$NON-NLS-1$
		}			
		
		String[] envp = ExecCommand.buildEnvpFromMap(lsEnv);
		
		final ExecCommandWithProgress cmd = new ExecCommandWithProgress(this, true, envp);
		// Erase work items show indeterminate progress; every other subclass reports determinate
		// progress.
		cmd.setUnknownProgress(this instanceof LinkServerEraseWorkItem);
		
		// A one-element array is used because the anonymous Runnable cannot assign a local
		// variable and run() cannot throw a checked exception, so the failure is carried out and
		// rethrown after syncExec returns.
		final Exception[] failure = new Exception[1];
		// syncExec blocks the calling thread until the command has finished on the UI thread, so
		// the failure check below always sees the final result.
		Display.getDefault().syncExec(new Runnable () {

			@Override
			public void run() {
				int result=0;
				try {
					result = cmd.exec(command, getTitle(), monitor);
					// A non-zero exit code becomes an exception whose message includes that code;
					// it is not logged to the console here.
					if (result!=0) {
						String msg = String.format(Messages.LinkServerFlashWorkItem_4, result);
						failure[0] = new Exception(Messages.LinkServerFlashWorkItem_9 + msg);
					}
				} catch (Exception e) {
					// On an exception the code is forced to -1 only for the console message, and
					// the original exception, not a wrapper, is what gets rethrown.
					result=-1;
					String msg = String.format(Messages.LinkServerFlashWorkItem_4, result);
					handler.consoleLog(msg, AbstractNXPLaunchConfigHandler.iMSG_ERROR);
					handler.consoleLog(e.getMessage(), AbstractNXPLaunchConfigHandler.iMSG_ERROR);
					failure[0] = e;
				}
				
			}});
		if (failure[0]!=null)
			throw failure[0];
	}

	/**
	 * Returns true when the target config is missing or names its own flash driver. Otherwise it
	 * scans the flash memories and returns false as soon as one names a non-empty driver, and true
	 * when none do.
	 */
	public static boolean hasDefaultFlashDriver(IProject project) {
		TargetConfig tc = TargetConfig.findTargetConfig(project.getName());

		boolean hasFlashDriver = false;
		if (tc!=null) {
			if (tc.getFlashDriver()!=null && !tc.getFlashDriver().isEmpty()) {
				return true;
			} else {
				InfolistDB info = tc.getInfolistDB();
				if (info!=null) {
					ConfigInfo config = info.getConfigInfo();
					if (config!=null) {
						ConfigMemory[] memories = config.getConfigMemory();
						if (memories!=null) {
							for (ConfigMemory memory : memories) {
								if (memory.isFlash()) {
									if (memory.getDriver()!=null && !memory.getDriver().isEmpty()) {
										hasFlashDriver = true;
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		// The result is inverted, so finding a flash memory with a driver makes this return false.
		return !hasFlashDriver;
	}

	@Override
	public String buildCommand() throws Exception {
		String projectName = handler.getProject().getName();
		TargetConfig targetConfig = TargetConfig.findTargetConfig(projectName);
		// A project without a TargetConfig cannot be flashed, so the command is abandoned with an
		// exception rather than built without part data.
		if (targetConfig==null) {
			throw new Exception(String.format(Messages.LinkServerFlashWorkItem_5, projectName));
		}
		StubXMLUtilities su = new StubXMLUtilities(targetConfig);
		
		
		TargetDiscovery targetDiscovery=null;
		// Discovery from the launch working copy is only available when one exists; otherwise
		// getInfo receives null.
		if (handler.getWorkingCopy()!=null) {
			LaunchScriptUtils launchUtils = new LaunchScriptUtils(handler.getWorkingCopy(), new NullProgressMonitor());
			targetDiscovery = launchUtils.getTargetDiscovery(); 
		}
		flashInfo = getInfo(null, targetDiscovery, targetConfig, getExecutable());
		
		// if we have advanced options  - then we need to use the probe specific options from the probe options page
		// If we are in advanced options mode and we have a probe then use it
		if (handler.isAdvancedOptions()) {
			// In advanced mode the discovery from getInfo is replaced by a fresh one for the
			// project. It takes the probe chosen on the options page or, failing that, runs probe
			// discovery.
			flashInfo.targetDiscovery = new TargetDiscovery(handler.getProject(), false);			
			if (handler.getAdvProbe() !=null) {
				flashInfo.targetDiscovery.setSelectedEmulator((IEmus)(handler.getAdvProbe().getInterface()));				
			} else {
				// No probe selected in advanced mode, so discover one
				flashInfo.targetDiscovery.probeDiscovery(null, null, false, new NullProgressMonitor(), false);			
			}
		}

		// Without a chosen probe (the chooser was cancelled) there is no stub to build the command on
		if (flashInfo.targetDiscovery == null || flashInfo.targetDiscovery.getEmulatorStubName() == null) {
			throw new Exception(Messages.AbstractNXPLaunchConfigHandler_19);
		}

		// build the command based on this flash item's individual needs
		String command = buildSpecifcCommand(flashInfo);
		
		
		// Need to add the flash driver parameters and memory map now
		try {
			// find the correct flash location - try defaultConfiguration first, then the project root
			IPath home =null;
			// The home directory is the folder named after the default build configuration when
			// that folder exists, and the project location otherwise. It stays null if the target
			// config has no project.
			IProject project = targetConfig.getProject();
			if (project!=null) 
			{
				final IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
				if (info!=null) {
					IConfiguration cfg = info.getDefaultConfiguration();
					if (cfg!=null) {
						String name = cfg.getName();
						IFolder folder = project.getFolder(name);
						if (folder.exists()) {
							home = folder.getLocation();
						}
					}
				}
				if (home==null) {
					home = project.getLocation();
				}
			}
			
			// The handler's default driver replaces the workspace_loc variable with the workspace
			// root's OS path before being passed on. It is used only in advanced mode and when
			// hasDefaultFlashDriver returns true.
			if (handler.isAdvancedOptions() && LinkServerFlashWorkItem.hasDefaultFlashDriver(handler.getProject())) {
				// If we are in advanced options mode, then adjust the flash driver to the default one
				String driver = ((CRTLaunchConfigHandler)handler).getDefaultFlashDriver();
				IWorkspace workspace = ResourcesPlugin.getWorkspace();				
				driver = driver.replace("${workspace_loc}", workspace.getRoot().getLocation().toOSString()); //$NON-NLS-1$
				command = su.configureFlashAndMemory(home, command, driver, new NullProgressMonitor());
			} else {				
				// Outside that case an empty driver string is passed, and configureFlashDriver
				// then adds the driver options to the command.
				command = su.configureFlashAndMemory(home, command, new String(), new NullProgressMonitor());
				command = su.configureFlashDriver(command);
			}
			command = su.addPartSupportOptions(command, targetConfig);
		} catch (Exception e) {
			// Any failure while adding driver, memory or part options is only reported. The
			// command built so far is still returned, so the flash may run without those options.
			Activator.getDefault().reportException(e);
		}
		
		
		if (flashExtensions!=null) {
			String vendor = null;
			String pkg = null;
			if (targetConfig!=null) {
				vendor = targetConfig.getVendorPackage().getVendor();
				pkg = targetConfig.getVendorPackage().getChip();
			}
			for ( FlashExtension flashExtension : flashExtensions) {
				String flashVendor = flashExtension.getVendor();
				String flashChip = flashExtension.getChip();
				try {
					// Vendor and chip patterns are treated as regular expressions matched against
					// the whole string. The first extension matching both ends the loop, even when
					// it supplies no override.
					if (vendor.matches(flashVendor) && pkg.matches(flashChip)) {
						IFlashCommandOverride override = flashExtension.getFlashOverride(Display.getDefault().getActiveShell(), flashInfo.targetDiscovery , targetConfig, handler.getProject());
						if (override!=null) {
							String overrideCommand = override.buildCommand(command, flashInfo);
							// A null or empty override result keeps the command already built.
							if (overrideCommand!=null && !overrideCommand.isEmpty()) {
								command = overrideCommand;
							}
						}
						break;
					}
				}catch (PatternSyntaxException e) {
					String message = String.format("Internal: %s on %s/%s", e.getMessage(), flashVendor, flashChip);   //$NON-NLS-1$
					Activator.getDefault().reportError(message);
				}
					
			}
		}

		return command;
	}

	protected abstract String buildSpecifcCommand(FlashInfo info);
	
	/**
	 * With a launch, the connect script comes from the internal.connect.script variable and falls
	 * back to the debug-config default when that is empty. Without a launch, the handler must be a
	 * CRTLaunchConfigHandler and supplies the script itself.
	 */
	protected String getConnectScript(ILaunchConfiguration launch, TargetConfig targetConfig) {
		if (launch!=null) {
			LaunchScriptUtils utils = new LaunchScriptUtils(launch, false, new NullProgressMonitor());
			String script = LaunchScriptUtils.getVariable(utils.getReplacementVars(), "internal.connect.script"); //$NON-NLS-1$
			if (script == null || script.isEmpty() ) {
				return getDefaultScript(targetConfig, launch);
			}
			return script;
		} else {
			return ((CRTLaunchConfigHandler)handler).getConnectScript();
		}
	}
	
	protected boolean getVectorCatch(ILaunchConfiguration launch, TargetConfig targetConfig) {
		if (launch!=null) {
			LaunchScriptUtils utils = new LaunchScriptUtils(launch, false, new NullProgressMonitor());
			String value = LaunchScriptUtils.getVariable(utils.getReplacementVars(), "vector.catch"); //$NON-NLS-1$
			// parseBoolean gives false for a missing variable or for any text other than "true" in
			// any case.
			return Boolean.parseBoolean(value);
		} else {
			return (Boolean)getValue("com.nxp.mcuxpresso.flash.vector.catch", null, handler.getProbeOptions()); //$NON-NLS-1$
		}		
	}
	
	
	protected Boolean getJTAG(ILaunchConfiguration launch, TargetConfig targetConfig) {
		if (launch!=null) {
			LaunchScriptUtils utils = new LaunchScriptUtils(launch, false, new NullProgressMonitor());
			String dbgInterface = LaunchScriptUtils.getVariable(utils.getReplacementVars(), "internal.debug.interface"); //$NON-NLS-1$
			if (dbgInterface!=null) {
				// The comparison ignores case, so "JTAG" and "Jtag" both select JTAG; a missing
				// variable means not JTAG.
				return "jtag".equals(dbgInterface.toLowerCase()); //$NON-NLS-1$
			}
			else
				return false;
		} else
			return (Boolean)getValue("com.nxp.mcuxpresso.flash.use.jtag", null, handler.getProbeOptions()); //$NON-NLS-1$
	}
	
	protected String getAdditionalOptions(ILaunchConfiguration launch, TargetConfig targetConfig) {
		if (launch!=null) {
			LaunchScriptUtils utils = new LaunchScriptUtils(launch, false, new NullProgressMonitor());
			// May return null when the launch does not define misc.options.
			return LaunchScriptUtils.getVariable(utils.getReplacementVars(), "misc.options"); //$NON-NLS-1$
		} else {			
			// Unlike the launch branch, this branch calls toString on the option value, so it
			// never returns null.
			return getValue("com.nxp.mcuxpresso.flash.additional", null, handler.getAdvOptions()).toString(); //$NON-NLS-1$
		}		
	}
	
	
	protected String getResetHandling(ILaunchConfiguration launch, TargetConfig targetConfig) {
		if (launch!=null) {
			LaunchScriptUtils utils = new LaunchScriptUtils(launch, false, new NullProgressMonitor());
			String resetHandling = LaunchScriptUtils.getVariable(utils.getReplacementVars(), "internal.resethandling"); //$NON-NLS-1$
			if (resetHandling == null || resetHandling.isEmpty() ) {
				return DEFAULT_VECT_RESET;
			}
			else
				return resetHandling;
		} else
			return getValue("com.nxp.mcuxpresso.flash.reset.handling", null, handler.getProbeOptions()).toString(); //$NON-NLS-1$
	}
	
	protected String getFlashResetHandling(ILaunchConfiguration launch, TargetConfig targetConfig) {
		if (launch!=null) {
			LaunchScriptUtils utils = new LaunchScriptUtils(launch, false, new NullProgressMonitor());
			String resetHandling = LaunchScriptUtils.getVariable(utils.getReplacementVars(), "flash.driver.reset"); //$NON-NLS-1$
			if (resetHandling == null || resetHandling.isEmpty() ) {
				return DEFAULT_VECT_RESET;
			}
			else
				return resetHandling;
		} else
			return getValue("com.nxp.mcuxpresso.flash.reset.handling.flashdriver", null, handler.getProbeOptions()) //$NON-NLS-1$
					.toString();
	}

	/**
	 * Looks up the active debug configuration for the target and
	 * returns the connect script defined in it
	 */
	public static String getDefaultScript(TargetConfig targetConfig, ILaunchConfiguration launch) {
		// Every failure is logged and turned into an empty string, so callers must treat an empty
		// script as "none found".
		try {
			
			DbgCfgManager dbgCfgManager = DbgCfgManager.getDefault();
			String vendor = targetConfig.getVendorPackage().getVendor();
			String proc = targetConfig.getProcessor();
			String pkg = targetConfig.getVendorPackage().getChip();
			String multicoreConfig = targetConfig.getMulticoreConfig();
			ChipVendor chip = targetConfig.getVendorPackage();
			
			List<AbstractDbgCfg> configs = null;
			// Without a vendor no debug configs are looked up, which leads to the error report and
			// the empty result below.
			if (vendor!=null) {
				configs = dbgCfgManager.getDebugConfig(vendor, pkg, proc, multicoreConfig, chip);
			}
			
			AbstractDbgCfg baseConfig = null;
			if (configs!=null && configs.size()>0) {
				baseConfig = CRTLaunchConfigHandler.getActiveConfig(configs, targetConfig, launch);
			}

			if (baseConfig==null) {
				Activator.getDefault().reportError(String.format(Messages.LinkServerFlashWorkItem_6, vendor, pkg, proc));
			}
			
			if (baseConfig==null) {
				return "";
			}
			
			// The chosen config's XML is parsed for this target, and its parameter elements are
			// then searched for the connect-script variable.
			URL configXMLURL = baseConfig.getHrefAsUrl();
			
			TargetElementDB targetElementDB = new TargetElementDB();
			Object[] configDB = targetElementDB.parseConfig(configXMLURL, baseConfig.getName(), targetConfig);
			
			if (launch!=null) {
				baseConfig.adaptConfig(targetConfig, launch.getWorkingCopy());
			}
			
			return loadScript("internal.connect.script", TargetElement.sP_VAR, configDB); //$NON-NLS-1$
		} catch (Exception e) {
			Reporter.log(e);
		}
		return "";
	}
	
	public static String loadScript(String varName, String property, Object[] configDB)
	{

		//Retrieve parameters (element type iT_VAR)
		for(Object param : AbstractXMLElement.findType(configDB, TargetElement.iT_VAR)) {
			// Parameters are matched on their variable-name property, and the first exact,
			// case-sensitive match wins.
			TargetElement parameter = (TargetElement)param;
			String name = parameter.getProperty(TargetElement.sP_VAR);
			if (name.equals(varName)) {
				return parameter.getProperty(TargetElement.sP_VALUE);
			}
		} 

		// When no parameter matches, the result is empty: no script.
		return "";

	}

}

/*
 * Creates, updates and inspects Eclipse launch configurations for one family of debug probes, and
 * supplies the probe options and command cleanup used by the GUI flash tool. A launch type is
 * picked by matching the build configuration id and launch type ids against a small static mapping
 * table. A delegate is then chosen and asked to initialise the working copy, and probe identity,
 * non-stop mode and a serialized target configuration XML are written into launch attributes.
 * Static helpers parse that stored XML, or the base debug config's URL, edit script or parameter
 * elements and write it back. Option widgets are built lazily by getProbeOptions and must exist
 * before setProbeDefaults or updateProbeOptions touch them.
 */
package com.fenvavio.debugcommon.emulator;

import com.fenvavio.config.database.ChipVendor;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.partssupport.AbstractDbgCfg;
import com.fenvavio.config.target.TargetElement;
import com.fenvavio.config.target.TargetElementDB;
import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.debugconfig.DbgCfgManager;
import com.fenvavio.debugcommon.emulator.client.RedlinkServerClient;
import com.fenvavio.debugcommon.flash.AbstractFlashWorkItem;
import com.fenvavio.debugcommon.flash.AbstractNXPLaunchConfigHandler;
import com.fenvavio.debugcommon.flash.LinkServerEraseWorkItem;
import com.fenvavio.debugcommon.flash.LinkServerFlashWorkItem;
import com.fenvavio.debugcommon.flash.LinkServerProgramWorkItem;
import com.fenvavio.debugcommon.flash.LinkServerResurrectWorkItem;
import com.fenvavio.debugcommon.flash.ScriptShell;
import com.fenvavio.debugcommon.interfaces.ICRTLaunchDelegate;
import com.fenvavio.debugcommon.interfaces.IDebugProbe;
import com.fenvavio.debugcommon.interfaces.IEmus;
import com.fenvavio.debugcommon.ui.LaunchConfigSelectionDialog;
import com.fenvavio.debugcommon.ui.ProbesDialog;
import com.fenvavio.debugcommon.ui.properties.AbstractUIProperty;
import com.fenvavio.debugcommon.ui.properties.BrowseUIProperty;
import com.fenvavio.utils.general.ProcessUtils;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.Utils;
import com.fenvavio.utils.xmlparser.AbstractXMLElement;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchDelegate;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class CRTLaunchConfigHandler extends AbstractNXPLaunchConfigHandler {
	
	
	/**
	 * Values for the core reset-handling option; the menu order comes from the order
	 * getProbeOptions adds them, not from this declaration order.
	 */
	public static final String RESET_DEFAULT = "Default";
	private static final String RESET_SOFT = "SOFT";
	private static final String RESET_VECTRESET = "VECTRESET";
	private static final String RESET_SYSRESETREQ = "SYSRESETREQ";
	
	/**
	 * Values for the flash-driver reset option; they are the same strings as the core reset values
	 * but appear in a different menu order.
	 */
	public static final String RESET_FLASH_DEFAULT = "Default";
	private static final String RESET_FLASH_SOFT = "SOFT";
	private static final String RESET_FLASH_SYS = "SYSRESETREQ";
	private static final String RESET_FLASH_CORE = "VECTRESET";
	private static final String RESET_EMPTY = "";
	
	/**
	 * Display name returned by getProbeName.
	 */
	private static final String NAME = "MCUXpresso IDE LinkServer (inc. CMSIS-DAP) probes";
	public static final String PROBE_ID = "LinkServer";
	/**
	 * Middle part of every generated launch configuration name, between the project name and the
	 * build configuration name.
	 */
	public static final String PREFIX = "LinkServer";
	public static final String HANDLE_ID = "com.fenvavio.ctrlcenter.launch.CRTLaunchConfigHandler";

	/**
	 * Appears only in the error reported when no launch type from this plugin family is
	 * registered.
	 */
	private static final String CRT_LAUNCH_PLUGIN = "com.fenvavio.ctrlcenter";
	/**
	 * Launch types are kept only when their contributing plugin id starts with this prefix; the
	 * first mapping entry also uses it as the build-id prefix.
	 */
	private static final String CRT_LAUNCH_PLUGIN_PREFIX = "com.fenvavio";
	
	/**
	 * Launch type id looked up directly by getType() and matched by substring in the first mapping
	 * entry.
	 */
	private static final String LINKSERVER_LAUNCH_ID = "com.fenvavio.dsfdebug.crtmcu.launchType";
	/**
	 * GDB commands placed in front of the existing init script by setNonStopScript when the launch
	 * has non-stop enabled and the script does not hold them yet.
	 */
	public static final String NON_STOP_SNIPPET = "set non-stop on\nset pagination off\nset mi-async";
	
	/**
	 * Keys of the option widgets built in getProbeOptions; getDefaultFlashDriver and
	 * getConnectScript read values back by these keys.
	 */
	public static final String ID_DEFAULT_FLASHDRIVER = "com.nxp.mcuxpresso.flash.default.flashdriver";
	public static final String ID_PROGRAM_SCRIPT = "com.nxp.mcuxpresso.flash.program.script";
	public static final String ID_RESET_HANDLING = "com.nxp.mcuxpresso.flash.reset.handling";	
	public static final String ID_FLASH_RESET_HANDLING = "com.nxp.mcuxpresso.flash.reset.handling.flashdriver";
	public static final String ID_USE_JTAG = "com.nxp.mcuxpresso.flash.use.jtag";
	public static final String ID_VECTOR_CATCH = "com.nxp.mcuxpresso.flash.vector.catch";
	
	/**
	 * Connect-script file name offered when the resurrect work item is chosen; the script listener
	 * never records it as a user choice.
	 */
	public static final String RESURRECT_SCRIPT = "kinetismasserase.scp";
	
	
	/**
	 * Filled on the first call of getLaunchConfigurationType and never cleared, so launch types
	 * registered later are not seen by this instance.
	 */
	private ILaunchConfigurationType[] launchConfigTypes = null;
	
	private boolean enabled =  true;

	/**
	 * Null means no attach request; otherwise createMissingLaunchConfigurations applies this value
	 * to every current launch.
	 */
	private Boolean attach = null;
	
	/**
	 * Both hold whatever getEraseUI and getProgrammUI last created; erase and program schedule
	 * these instances.
	 */
	private LinkServerEraseWorkItem eraseItem;
	private LinkServerProgramWorkItem programItem;
	/**
	 * Built once, only when advanced options are on; after that the same list is returned.
	 */
	private List<AbstractUIProperty> probeOptions = null;

	/**
	 * Last connect script chosen that differs from both defaultScript and RESURRECT_SCRIPT;
	 * updateProbeOptions puts it back when the work item changes.
	 */
	private String oldScript;
	/**
	 * Target's default connect script, set by setProbeDefaults; it stays empty until a target
	 * configuration is found.
	 */
	private String defaultScript = "";

	private AbstractUIProperty jTagWidget;

	private AbstractUIProperty<String> scriptWidget;

	private AbstractUIProperty<String> flashDriverWidget;

	/**
	 * Information decoration on the flash-driver control; setProbeDefaults disposes the previous
	 * one before creating a new one, so only one is attached at a time.
	 */
	private ControlDecoration decFlashDriverWidget;
	
	// Build configuration to Launch configuration mapping.  Matching is performed prefix matching
	private static class Build2LaunchMapping {
		
		String buildId;
		String launchId;
		String delegateId;
		
		Build2LaunchMapping(String buildId, String launchId, String delegateId) {
			this.buildId = buildId;
			this.launchId = launchId;
			this.delegateId = delegateId;
		}
		
		/**
		 * The launch type id must contain launchId as a substring, while a non-null build id must
		 * start with buildId; a null build id matches any entry. For example, a build id starting
		 * with "cdt.managedbuild" and the CDT application launch type id match the second entry.
		 */
		boolean buildLaunchMatches(String buildConfigId, String launchTypeId) {
			if (!launchTypeId.contains(launchId)) return false;
			if (buildConfigId != null && !buildConfigId.startsWith(buildId)) return false;
			return true;
		}

		/**
		 * Exact equality is required here, unlike the substring test in buildLaunchMatches; a
		 * different launch type id yields null.
		 */
		String getDelegateId(String launchTypeId) {
			if (!launchTypeId.equals(this.launchId)) return null;
			return delegateId;
		}
		
	}

	/**
	 * Order matters: without extended tools support, getType and createMissingLaunchConfigurations
	 * consult only the first entry.
	 */
	private static Build2LaunchMapping[] build2LaunchMap = {
		new Build2LaunchMapping(CRT_LAUNCH_PLUGIN_PREFIX, LINKSERVER_LAUNCH_ID, "com.fenvavio.dsfdebug.dsf.MCULaunch"),
		new Build2LaunchMapping("cdt.managedbuild", "org.eclipse.cdt.launch.applicationLaunchType", "org.eclipse.cdt.dsf.gdb.launch.localCLaunch"),
	};


	
	
	
	/**
	 * For each launch, the probe string goes into the emulator-details attribute, and the non-stop
	 * flag follows the probe's setting or becomes false when the probe lacks non-stop support. A
	 * null probe string changes nothing. A CoreException on one launch is reported and the loop
	 * moves on to the next launch.
	 */
	@Override
	public void setProbe(ILaunchConfiguration[] launches, String probe, IDebugProbe emu) {
		if (probe == null) return;
		
		for (ILaunchConfiguration launchConfig : launches) {
			ILaunchConfigurationWorkingCopy wc;
			try {
				wc = launchConfig.getWorkingCopy();
				// An empty default keeps equals working when the attribute is absent, so a missing
				// value always counts as a change.
				String oldProbe = wc.getAttribute("com.fenvavio.ctrlcenter.OFSemuDetails", new String());
				if (!oldProbe.equals(probe)) {
					wc.setAttribute("com.fenvavio.ctrlcenter.OFSemuDetails", probe);
				}

				String projectName = wc.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", "");
				TargetConfig targetConfig;				
				if (emu != null &&  emu.hasNonStop()) {
					wc.setAttribute("org.eclipse.cdt.dsf.gdb.NON_STOP", emu.isNonStop());
					if (emu.isNonStop()) {
						// The target configuration is found through the project name stored in the
						// launch; when none is found, setNonStopScript reports an error and leaves
						// the XML alone.
						targetConfig = TargetConfig.findTargetConfig(projectName);
						setNonStopScript(targetConfig, wc);
					}
				}
				else {
					wc.setAttribute("org.eclipse.cdt.dsf.gdb.NON_STOP", false);
				}

				// Each launch is saved separately, so launches before a failing one keep their
				// changes.
				wc.doSave();
			} catch (CoreException e) {
				Activator.getDefault().reportException(e);
			}			
		}
	}

	@Override
	public String getProbeName() {
		return NAME;
	}

	@Override
	public Image getProbeImage() {
		return Activator.getDefault().getImage("nxp_probe.png");
	}
	
	@Override
	public String getPrefix() {
		return PREFIX;
	}
	
	/**
	 * Get all the CRT launch configuration types
	 * 
	 * @return
	 */
	public static ILaunchConfigurationType[] getLaunchConfigurationTypes() {
		// The result is a fresh array on every call; types with a null plugin id are skipped, and
		// an empty array means none matched.
		ArrayList<ILaunchConfigurationType> lcTypes = new ArrayList<ILaunchConfigurationType>();
		ILaunchConfigurationType[] types;
		ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
		types = launchManager.getLaunchConfigurationTypes();
		for (ILaunchConfigurationType type : types) {
			String plugin = type.getPluginIdentifier();
			if (plugin != null && plugin.startsWith(CRT_LAUNCH_PLUGIN_PREFIX)) {
				lcTypes.add(type);
			}
		}
		return lcTypes.toArray(new ILaunchConfigurationType[lcTypes.size()]);
	}
	
	
	/**
	 * Get all the CRT launch configuration types
	 *
	 * @return
	 */
	private ILaunchConfigurationType[] getLaunchConfigurationType() {
		// Lazily cached so repeated refreshes don't query the launch manager again.
		if (launchConfigTypes == null) {
			launchConfigTypes = getLaunchConfigurationTypes();
		}
		return launchConfigTypes;
	}
	

	/**
	 * The first type found is the fallback, but every later type whose id contains "dsf" replaces
	 * it, so the last such type wins. For example, with ids a.gdb, b.dsf and c.dsf the result is
	 * c.dsf. The result is null when there are no types.
	 */
	private String getDefaultLaunchType() {
		ILaunchConfigurationType[] types = getLaunchConfigurationTypes();
		// pick first type found
		String typeId = null;
		for (ILaunchConfigurationType type : types) {
			if (typeId == null) {
				// no type found yet, go with first
				typeId = type.getIdentifier();
			}
			if (type.getIdentifier().contains("dsf")) {
				// better match, use this
				typeId = type.getIdentifier();
			}
		} 
		return typeId;
	}
	
	/**
	 * Maps a managed build configuration to its CDT configuration description id by comparing
	 * names; returns null when no name matches.
	 */
	private String findConfigDescriptionId(IProject project, IConfiguration buildConfig) {
		ICConfigurationDescription[] cfgdescs = BuildUtils.getConfigDescriptions(project);
		for (ICConfigurationDescription cfgdesc : cfgdescs) {
			if (buildConfig.getName().equals(cfgdesc.getName())) {
				return cfgdesc.getId();
			}
		}
		return null;
	}

	@Override
	public ILaunchConfiguration refreshLaunchConfiguration(IProject project, 
			IConfiguration buildConfig, 
			IPath applicationPath,
			ILaunchConfigurationType defaultType,
			String debugProbe,
			IDebugProbe probe,
			boolean throwException) throws CoreException {
		ILaunchConfiguration launchConfig = null;
		ILaunchConfigurationType type = null;
		// Type choice: an explicit defaultType wins; otherwise no cached types reports an error
		// and returns null, one type is used directly, and several use getDefaultLaunchType, with
		// a selection dialog only if that id is not in the cached list. Cancelling the dialog
		// returns null.
		if (defaultType == null) {
			ILaunchConfigurationType[] types = getLaunchConfigurationType();
			if (types.length == 0) {
				Activator.getDefault().reportError(String.format("Cannot find launchType from %s", CRT_LAUNCH_PLUGIN));
				return launchConfig;
			} else if (types.length > 1) {
				String typeId = getDefaultLaunchType();
				for (ILaunchConfigurationType td : types) {
					if (td.getIdentifier().equals(typeId)) {
						type = td;
						break;
					}
				}
				if (type == null) {
					LaunchConfigSelectionDialog dialog = new LaunchConfigSelectionDialog(Display.getDefault().getActiveShell(), types);
					if (dialog.open() == Window.OK) {
						type = dialog.getSelected();
					}
					if (type == null) {
						return launchConfig;
					}
				}
			}
			else {
				type = types[0];
			}		
		}
		else {
			type = defaultType;
		}
		String projectName = project.getName();
		try {
			// The name is the project name, this handler's prefix and the build configuration name
			// separated by spaces; the launch manager then makes it unique among existing launch
			// configurations.
			String namePrefix = String.format("%1$s %2$s %3$s", projectName, getPrefix(), buildConfig.getName());
			ILaunchConfigurationWorkingCopy wc = type.newInstance(project, DebugPlugin.getDefault().getLaunchManager().generateLaunchConfigurationName(namePrefix));
			// Records this handler's id in the launch so later lookups can tell which handler
			// created it.
			wc.setAttribute("launch.config.handler", getId());
			// A probe that saves state gets its serial number and probe type stored through
			// setSerial; otherwise the emulator details are cleared and the working copy saved at
			// once.
			if (probe != null && probe.isSaveState()) {
				// create an id from the probe info
				String newEmuDetails = probe.getProbeType();
				setSerial(probe, wc, newEmuDetails);
			} else {
				wc.setAttribute("com.fenvavio.ctrlcenter.OFSemuDetails", "");
				wc.doSave();
			}			

			// get a delegate
			ILaunchConfigurationDelegate delegate = getDelegate(type, wc, "debug");
			// Only launch delegates of this plugin family initialise the working copy; the
			// caller's probe string is written after initialiseWorkingCopy, so it is the value
			// that ends up stored.
			if (delegate instanceof ICRTLaunchDelegate) {
				((ICRTLaunchDelegate)delegate).setProbe(probe);
				((ICRTLaunchDelegate)delegate).initialiseWorkingCopy(wc, projectName, findConfigDescriptionId(project, buildConfig));
				if (debugProbe != null && !debugProbe.isEmpty()) {
					wc.setAttribute("com.fenvavio.ctrlcenter.OFSemuDetails", debugProbe);
				}
			}
			
			// Same non-stop handling as setProbe: the flag follows the probe's setting, and
			// enabling it rebuilds the stored target XML with the non-stop snippet.
			if (probe != null && probe.hasNonStop()) {
				wc.setAttribute("org.eclipse.cdt.dsf.gdb.NON_STOP", probe.isNonStop());
				if (probe.isNonStop()) {
					TargetConfig targetConfig = TargetConfig.findTargetConfig(projectName);
					setNonStopScript(targetConfig, wc);
				}
			}
			else {
				wc.setAttribute("org.eclipse.cdt.dsf.gdb.NON_STOP", false);
			}

			// Without a delegate nothing is saved and the method returns null after reporting the
			// error.
			if (delegate != null) {
				wc.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", projectName);
				wc.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", BuildUtils.getProgramName(buildConfig, applicationPath));

				Activator.getDefault().trace(String.format("Created config for %s: %s", 
						wc.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", ""),
						wc.getAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR", "")));
				// ensure an existing config file is wiped before saving
				IFile wcFile = wc.getFile();
				// The existing file is removed from disk, and from the workspace, so doSave writes
				// the new configuration in its place.
				if (wcFile != null) {
					File file = wcFile.getLocation().toFile();
					if (file.exists()) {
						file.delete();
						wcFile.refreshLocal(IResource.DEPTH_ZERO, null);
					}
				}
				launchConfig = wc.doSave();
			} else {
				Activator.getDefault().reportError(String.format("Internal error: unable to locate launch delegate"));
			}
		} catch (CoreException e) {
			// With throwException the CoreException reaches the caller; otherwise it is reported
			// and the method returns whatever launchConfig held, usually null.
			if (throwException) {
				throw e;
			}
			else {
				Activator.getDefault().reportException(e);
			}
		} 
		return launchConfig;
	}
	
	/**
	 * The serial identifier is built from the probe's interface, which must be an IEmus. The
	 * serial and probe details are stored only when both newEmuDetails and the working copy are
	 * non-null, yet the identifier is returned in every case.
	 */
	@Override
	public String setSerial(IDebugProbe probe, ILaunchConfigurationWorkingCopy wc, String newEmuDetails) {
		// create an id from the probe info
		String serialNumber = TargetDiscovery.buildSerialNumberIdentifier((IEmus) probe.getInterface());
		setProbeInfo(probe,wc);

		// The emulator-details attribute is rewritten and saved only when the stored value
		// actually changes.
		if (newEmuDetails != null && wc != null) {
			try {
				TargetDiscovery.storeSerialNumber(wc, serialNumber);
				String oldProbe = wc.getAttribute("com.fenvavio.ctrlcenter.OFSemuDetails", new String());
				if (!oldProbe.equals(newEmuDetails)) {
					wc.setAttribute("com.fenvavio.ctrlcenter.OFSemuDetails", newEmuDetails);
					wc.doSave();
				}
			} catch (CoreException e) {
				Activator.getDefault().reportException(e);
			}
		}
		return serialNumber;
	}

	
	/**
	 * Scans the elements findType returns for iT_SCRIPT and returns the named property of the first
	 * one whose type equals scriptType. When no element matches, the property argument itself is
	 * returned unchanged.
	 */
	public static String loadScript(String scriptType, String property, Object[] configDB) {
		Object[] scripts = AbstractXMLElement.findType(configDB, TargetElement.iT_SCRIPT);
		for (Object scriptObject : scripts) {
			// get current script
			TargetElement script = (TargetElement) scriptObject;
			String type = script.getProperty(TargetElement.sP_TYPE);				
			if (type.equals(scriptType)) {
				property = script.getProperty(property);
				break;
			}
		}
		return property;
	}


	
	/**
	 * Writes text into the named property of the first element whose type matches. A null text or
	 * no matching element leaves the database untouched. The edit is in memory; callers must
	 * serialise configDB afterwards.
	 */
	public static void saveScript(String scriptType, String property, String text, Object[] configDB) {
		Object[] scripts = AbstractXMLElement.findType(configDB, TargetElement.iT_SCRIPT);
		for (Object scriptObject : scripts) {
			// get current script
			TargetElement script = (TargetElement) scriptObject;
			String type = script.getProperty(TargetElement.sP_TYPE);
			
			if (!type.equals(scriptType)) continue;
			
			if (text != null) {
				script.setProperty(property, text);
			}
			break;
		}
	}


	
	/**
	 * Locates the debug configurations for the target's vendor, chip and processor and picks the
	 * active one. It then parses either the XML stored in the launch or the base configuration's
	 * URL, prepends the non-stop snippet to the init script when non-stop is on and the script
	 * lacks it, and writes the XML back before adaptConfig runs. Every exception is logged through
	 * Reporter rather than thrown.
	 */
	public static void setNonStopScript(TargetConfig targetConfig, 
			ILaunchConfigurationWorkingCopy wc) throws CoreException {

		try {
			// find config DB element (ignore probe, it is being updated)
			DbgCfgManager dbgCfgManager = DbgCfgManager.getDefault();
			// In this declaration only multicoreConfig gets an initialiser; the next line nulls
			// the other three so they stay null without a target configuration.
			String vendor, proc, pkg, multicoreConfig = null;
			ChipVendor chip = null;
			vendor = proc = pkg = null;
			if (targetConfig != null) { 
				vendor = targetConfig.getVendorPackage().getVendor();
				proc = targetConfig.getProcessor();
				pkg = targetConfig.getVendorPackage().getChip();
				multicoreConfig = targetConfig.getMulticoreConfig();
				chip = targetConfig.getVendorPackage();
			}
			List<AbstractDbgCfg> configs  = null;
			// A null target configuration leaves vendor null, so no lookup happens and the error
			// below is reported.
			if (vendor != null) {
				configs = dbgCfgManager.getDebugConfig(vendor, pkg, proc, multicoreConfig, chip);
			}
			AbstractDbgCfg baseConfig = null;
			if (configs != null && configs.size() > 0) {
				// we know which config we picked before, need to reuse the same one
				baseConfig = getActiveConfig(configs, targetConfig, wc);
			}
			if (baseConfig == null) {
				Activator.getDefault().reportError(String.format("Internal: no matching debug configurations found for %s/%s/%s", vendor, pkg, proc));
				return;
			}
		
			// wc contains config XML of the last used configuration, use that if present
			URL configXMLURL = baseConfig.getHrefAsUrl();
			// The stored XML wins over the base URL so edits made in earlier launches survive.
			String storedConfig = wc.getAttribute("com.fenvavio.ctrlcenter.targetconfig", (String) null);
			wc.setAttribute("com.fenvavio.ctrlcenter.targetbase", baseConfig.getName());
			if (baseConfig != null) {			
				TargetElementDB targetElementDB = new TargetElementDB();
				
				Object[] configDB = null;
				if (storedConfig != null && !storedConfig.isEmpty()) {
					configDB = targetElementDB.parseConfig(storedConfig, Activator.getDefault().getPluginID(), baseConfig.getName(), targetConfig);
				}
				else {
					configDB = targetElementDB.parseConfig(configXMLURL, baseConfig.getName(), targetConfig);
				}
		
				// Reads the flag the caller has just set. For an existing init script "X" that does
				// not hold the snippet yet, the new script is the snippet, a newline, then "X".
				String existingScript = loadScript("init", TargetElement.sP_SCRIPT, configDB);
				if (wc.getAttribute("org.eclipse.cdt.dsf.gdb.NON_STOP", false)
						&& !String.valueOf(existingScript).contains(NON_STOP_SNIPPET)) {
					String initScript = NON_STOP_SNIPPET;
					initScript = initScript + "\n" + existingScript;
					// add the non-stop snippet 
					saveScript("init", TargetElement.sP_SCRIPT, initScript, configDB);
				}
					
				// save the config DB to the launch config
				String configXML  = AbstractXMLElement.toXML(configDB);
				wc.setAttribute("com.fenvavio.ctrlcenter.targetconfig", configXML);
		
				// adaptConfig runs last, after the updated XML has been stored in the working
				// copy.
				baseConfig.adaptConfig(targetConfig, wc);
			}
		}
		catch (Exception e) {
			Reporter.log(e);
		}
	}	


	/**
	 * Pick the active configuration from the list for this launch. 
	 * It can either be specified in the launch (if it is built from a CDT build configuration that triggered the launch)
	 * or else we need to get it from the target config (which is in turn based on the active configuration at the project level)
	 * 
	 * @param configs
	 * @param targetConfig
	 * @param launch
	 * @return
	 */
	public static AbstractDbgCfg getActiveConfig(List<AbstractDbgCfg> configs, TargetConfig targetConfig, ILaunchConfiguration launch) {
		// this either picks the active build configuration from the project,
		// or if the config is available, the active configuration specified by the configuration
		String id = "";
		// With a launch, the build configuration id stored in it is matched by substring against
		// each config id; for example, a stored id "p.release.42" picks a config whose id is
		// "release". Without a launch, the project's active CDT configuration id is used, so
		// targetConfig must then be non-null.
		try {
			if (launch != null) {
				// get the active configuration from the launch
				id = launch.getAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR", "");
				for (AbstractDbgCfg config : configs) {
					if (id.contains(config.getId())) {
						return  config;
					}
				 }
			}
			else {
				// get the active configuration from the project
				ICProjectDescriptionManager mngr = CoreModel.getDefault().getProjectDescriptionManager();
				ICProjectDescription des = mngr.createProjectDescription(targetConfig.getProject(), true);
				id = des.getActiveConfiguration().getId();
			}
				
		} catch (CoreException e) {
			Reporter.log(e);
		}
		// Also covers the project path, and any failure that left id empty, since an empty id
		// matches no config id.
		for (AbstractDbgCfg config : configs) {
			if (id.contains(config.getId())) {
				return  config;
			}
		 }
		// The list must be non-empty here; both callers check its size before calling.
		Reporter.log(new Status(IStatus.INFO, Activator.getDefault().getPluginID(), "Using first available configuration!"));
		return  configs.get(0);
	}




	/**
	 * Uses the same configuration lookup and XML source as setNonStopScript, then sets the
	 * "attach" parameter to "True" or "False". Every exception inside is logged rather than
	 * propagated.
	 */
	public static void setAttach(TargetConfig targetConfig, 
			ILaunchConfigurationWorkingCopy wc, boolean attach) throws CoreException {

		try {
			// find config DB element (ignore probe, it is being updated)
			DbgCfgManager dbgCfgManager = DbgCfgManager.getDefault();
			String vendor, proc, pkg, multicoreConfig = null;
			ChipVendor chip = null;
			vendor = proc = pkg = null;
			if (targetConfig != null) { 
				vendor = targetConfig.getVendorPackage().getVendor();
				proc = targetConfig.getProcessor();
				pkg = targetConfig.getVendorPackage().getChip();
				multicoreConfig = targetConfig.getMulticoreConfig();
				chip = targetConfig.getVendorPackage();
			}
			List<AbstractDbgCfg> configs  = null;
			if (vendor != null) {
				configs = dbgCfgManager.getDebugConfig(vendor, pkg, proc, multicoreConfig, chip);
			}
			AbstractDbgCfg baseConfig = null;
			if (configs != null && configs.size() > 0) {
				// we know which config we picked before, need to reuse the same one
				baseConfig = getActiveConfig(configs, targetConfig, wc);
			}
			if (baseConfig == null) {
				Activator.getDefault().reportError(String.format("Internal: no matching debug configurations found for %s/%s/%s", vendor, pkg, proc));
				return;
			}
		
			// wc contains config XML of the last used configuration, use that if present
			URL configXMLURL = baseConfig.getHrefAsUrl();
			String storedConfig = wc.getAttribute("com.fenvavio.ctrlcenter.targetconfig", (String) null);
			wc.setAttribute("com.fenvavio.ctrlcenter.targetbase", baseConfig.getName());
			if (baseConfig != null) {			
				TargetElementDB targetElementDB = new TargetElementDB();
				
				Object[] configDB = null;
				if (storedConfig != null && !storedConfig.isEmpty()) {
					configDB = targetElementDB.parseConfig(storedConfig, Activator.getDefault().getPluginID(), baseConfig.getName(), targetConfig);
				}
				else {
					configDB = targetElementDB.parseConfig(configXMLURL, baseConfig.getName(), targetConfig);
				}
		
				// Parameters come from the database the parser just filled, and the private
				// setAttach below saves the working copy at once. The following line then
				// overwrites the attribute from configDB without another save.
				Object[] params = getConfigurationParams(targetElementDB.getDB());
				AbstractXMLElement attachVariable = (AbstractXMLElement) getVariable(params, "attach");
				setAttach(targetElementDB, wc, attachVariable, attach ? "True" : "False");
		
				// save the config DB to the launch config
				String configXML  = AbstractXMLElement.toXML(configDB);
				wc.setAttribute("com.fenvavio.ctrlcenter.targetconfig", configXML);
			}
		}
		catch (Exception e) {
			Reporter.log(e);
		}
	}


	/**
	 * Copies every element that findType returns for iT_VAR into a new array, without dropping
	 * any.
	 */
	private static Object[] getConfigurationParams(Object[] configuration) {
		Object[] params = AbstractXMLElement.findType(configuration, TargetElement.iT_VAR);
		ArrayList<Object> filtered = new ArrayList<Object>();
		for (Object param : params) {
			filtered.add(param);
		}
		return filtered.toArray(new Object[filtered.size()]);
	}
	
	
	/**
	 * Writes the value property, serialises the whole database into the launch and saves the
	 * working copy straight away.
	 */
	private static void setAttach(TargetElementDB db, ILaunchConfigurationWorkingCopy wc, AbstractXMLElement attach, String attachStr) throws CoreException {
		attach.setProperty(TargetElement.sP_VALUE, attachStr);
		String configXML  = AbstractXMLElement.toXML(db.getDB());
		wc.setAttribute("com.fenvavio.ctrlcenter.targetconfig", configXML);
		wc.doSave();		
	}

	/**
	 * Returns the first XML element whose variable-name property equals the given name, or null
	 * when none does; elements of other classes are ignored.
	 */
	private static Object getVariable(Object[] params, String name) {
		for (Object param : params) {
			if (param instanceof AbstractXMLElement) {
				AbstractXMLElement element = (AbstractXMLElement)param;
				if (element.getProperty(TargetElement.sP_VAR).equals(name)) {
					return param;
				}
			}
		}
		return null;
	}

	/**
	 * Computes which launch type should own this project's launches; used by exists. The build id
	 * kept is that of the last build configuration, or null when there is none. In that case any
	 * build id passes the mapping test.
	 */
	private ILaunchConfigurationType getType(IProject project,  ILaunchConfiguration[] current, boolean throwException) throws Exception {
		ILaunchConfigurationType defaultType = null;
		IPath buildPath;
		String buildConfigId = null;
		IConfiguration[] buildConfigs = BuildUtils.getBuildConfigurations(project);
		IPath[] buildPaths = new IPath[buildConfigs.length];
		for (int i=0; i<buildConfigs.length; ++i) {
			buildPaths[i] = BuildUtils.getBuildPath(buildConfigs[i]);
			buildConfigId = buildConfigs[i].getId();
		}

		// Get the launch configuration types from the launch manager
		ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType[] types = launchManager.getLaunchConfigurationTypes();

		// check for configs of matching types managedbuild, launch
		ArrayList<ILaunchConfigurationType> defaultTypes = new ArrayList<ILaunchConfigurationType>();
		for (ILaunchConfigurationType type : types) {
			// Only up the number of configs checked if tool extensions exist. Legacy path only uses the 1st in the list.
			int mapCount = 1;
			if(Utils.getExtendedToolsSupport())
				mapCount = CRTLaunchConfigHandler.build2LaunchMap.length;
			for (int b=0; b<mapCount; ++b) {
				if (CRTLaunchConfigHandler.build2LaunchMap[b].buildLaunchMatches(buildConfigId, type.getIdentifier())) {
					defaultTypes.add(type);
				}
		    }
		}
		// Zero or several matches fall back to the type of the first existing launch that matches
		// a build path. The count is then reported, or thrown when throwException is set, even if
		// a fallback type was found.
		if (defaultTypes.size() != 1 ) {
			// are there launch configs? use default type from those
			for (int i=0; i<buildConfigs.length; ++i) {
				buildPath = buildPaths[i];
				ILaunchConfiguration cfg = NXPLaunchConfigUtils.isPresentAndMatches(buildPath, current, null);
				if (cfg != null) {
					try {
						defaultType = cfg.getType();
						break;
					} catch (CoreException e) {
					}
				}
		    }
			// reporting a more friendly message
			Exception exc = new Exception(String.format("Internal error: Launch configuration types matching %s is %d.\nUsing %s", 
					CRT_LAUNCH_PLUGIN_PREFIX,
					defaultTypes.size(),
					(defaultType == null? "<none>" : defaultType.getIdentifier())
				));
			if (throwException) {
				throw exc;
			}
			else {
				Reporter.reportError(Activator.getDefault().getPluginID(), exc.getMessage());
			}
		}
		else {
			defaultType = defaultTypes.get(0);
		}
		return defaultType;
	}

	
	
	
	/**
	 * Ensures each build configuration has a launch, creating missing ones through
	 * refreshLaunchConfiguration. It then updates the current launches and returns every launch
	 * that belongs to this handler. It returns null when creation fails or the user cancels probe
	 * selection.
	 */
	@Override
	public ILaunchConfiguration[] createMissingLaunchConfigurations(IProject project, 
			ILaunchConfiguration[] current, String debugProbe, IDebugProbe probe, boolean throwException,
			boolean probeDiscovery) throws Exception
	{		
		IPath buildPath;
		String buildConfigId = null;

		IConfiguration[] buildConfigs = BuildUtils.getBuildConfigurations(project);
		IPath[] buildPaths = new IPath[buildConfigs.length];
		for (int i=0; i<buildConfigs.length; ++i) {
			buildPaths[i] = BuildUtils.getBuildPath(buildConfigs[i]);
			// As in getType, the build id kept for matching is that of the last build
			// configuration.
			buildConfigId = buildConfigs[i].getId();
		}

		// Get the launch configuration types from the launch manager
		ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType[] types = launchManager.getLaunchConfigurationTypes();

		// check for configs of matching types managedbuild, launch
		ArrayList<ILaunchConfigurationType> defaultTypes = new ArrayList<ILaunchConfigurationType>();
		for (ILaunchConfigurationType type : types) {
			// Only up the number of configs checked if tool extensions exist. Legacy path only uses the 1st in the list.
			int mapCount = 1;
			if(Utils.getExtendedToolsSupport())
				mapCount = CRTLaunchConfigHandler.build2LaunchMap.length;
			for (int b=0; b<mapCount; ++b) {
				if (CRTLaunchConfigHandler.build2LaunchMap[b].buildLaunchMatches(buildConfigId, type.getIdentifier())) {
					defaultTypes.add(type);
				}
		    }
		}
		ILaunchConfigurationType defaultType = null;
		if (defaultTypes.size() != 1) {
			// are there launch configs? use default type from those
			for (int i=0; i<buildConfigs.length; ++i) {
				buildPath = buildPaths[i];
				ILaunchConfiguration cfg = NXPLaunchConfigUtils.isPresentAndMatches(buildPath, current, null);
				if (cfg != null) {
					try {
						defaultType = cfg.getType();
						break;
					} catch (CoreException e) {
					}
				}
		    }			
			// reporting a more friendly message
			Exception exc = new Exception(String.format("Internal error: Launch configuration types matching %s is %d.\nUsing %s", 
					CRT_LAUNCH_PLUGIN_PREFIX,
					defaultTypes.size(),
					(defaultType == null? "<none>" : defaultType.getIdentifier())
				));
			if (throwException) {
				throw exc;
			}
			else {
				Reporter.reportError(Activator.getDefault().getPluginID(), exc.getMessage());
			}
		}
		else {
			defaultType = defaultTypes.get(0);
		}
			

		ILaunchConfiguration  cfg;
		ILaunchConfiguration  localCfg;
		for (int i=0; i<buildConfigs.length; ++i) {
			buildPath = buildPaths[i];	
			// Without build output, a project binary chosen by selectBinary supplies a
			// project-relative path; build configurations with neither are skipped.
			if (buildPath == null) {
				// No build artifacts found. Find something to run
				IBinary[] bins = BuildUtils.getProjectBinaries(project);
				IBinary binary = BuildUtils.selectBinary(project, bins);
				if (binary != null) {
					buildPath = binary.getUnderlyingResource().getProjectRelativePath();
				}
			}
			if (buildPath == null) continue;
			
			// refresh defaultType from the launch configs, if present
			localCfg = NXPLaunchConfigUtils.isPresentAndMatches(buildPath, current, defaultType);
			if (localCfg == null) {
				cfg = refreshLaunchConfiguration(project, buildConfigs[i], buildPath, defaultType, debugProbe, probe, throwException);
				// One failed creation aborts the whole method, so later build configurations get
				// no launch.
				if (cfg == null) {
					return null;
				}
				try {
					// Each created launch's type becomes the default for the next build
					// configuration, so all new launches share one type.
					defaultType = cfg.getType();
				} catch (Exception e) {
					// this should not happen
				}
			}
		}
		// loop through all launches for this type and update them
		for (ILaunchConfiguration launchConfig : current) {
			ILaunchConfigurationWorkingCopy wc = launchConfig.getWorkingCopy();
			// Clears any probe held by the preferred debug delegate before the launch is checked
			// again.
			setDelegateProbe(null, launchConfig);
			
			// test for a bad target, if not present discard and select another
			String emuDetails = null;
			if (launchConfig != null) {
				emuDetails = launchConfig.getAttribute("com.fenvavio.ctrlcenter.OFSemuDetails", (String)null);
			}
			// A blank value is treated the same as a missing one.
			if (emuDetails != null && emuDetails.trim().isEmpty()) {
				emuDetails = null;
			}
			if (attach != null) {
				setAttach(TargetConfig.findTargetConfig(project.getName()), wc, attach.booleanValue());
			}
			resetProcessFactory(wc);
			// Launches that already name a probe keep it; only the first launch without one opens
			// the dialog.
			if (emuDetails != null) continue;
						
			Shell parentShell = Display.getDefault().getActiveShell();
			TargetDiscovery discovery = new TargetDiscovery(project, false);
			List<IEmus> emus = discovery.getAvailableEmulators(new NullProgressMonitor());

			ProbesDialog dialog =  new EmulatorsDialogFactory().createDialog(project, parentShell, emus.toArray(new IEmus[emus.size()]), 
					emuDetails, true, true, launchConfig, true);
			// Cancelling leaves probe at the value passed in, so null is returned only when the
			// caller supplied no probe.
			if (dialog.open() == Window.OK) {
				probe = dialog.getResult();
			}
				
			if (probe != null) {
				// record the settings for this EMU in the launch
				if (probe.isSaveState()) {
					// create an id from the probe info
					String serialNumber = TargetDiscovery.buildSerialNumberIdentifier((IEmus) probe.getInterface());
					TargetDiscovery.storeSerialNumber(wc, serialNumber);
					// Writes this handler's probe id string as the emulator details of every
					// current launch.
					setProbe(current, getProbeId(), probe);
				}
				setDelegateProbe(probe, launchConfig);
			}
			else if (probe == null) { 
				// user hit cancel or closed, don't create configs 
				return null;
			}
			// Only the first launch without probe details gets a dialog; the loop ends here.
			break; // just take the first config
		}

		// collect all the matching configs
		return NXPLaunchConfigUtils.getLaunchConfigurations(project, this);
	}

	
	/**
	 * Forces the process factory attribute and saves on every call.
	 */
	private void resetProcessFactory(ILaunchConfigurationWorkingCopy wc) throws CoreException {
		wc.setAttribute("process_factory_id", "com.fenvavio.dsfdebug.dsf.override.CRTProcessFactory");
		wc.doSave();		
	}

	/**
	 * Only the delegate preferred for debug mode is updated; a launch without a preferred delegate
	 * is left alone, and passing null clears its probe.
	 */
	private void setDelegateProbe(IDebugProbe probe, ILaunchConfiguration launchConfig) throws CoreException {
		Set<String> modes = new HashSet<String>();
		modes.add(ILaunchManager.DEBUG_MODE);
		ILaunchDelegate delegate = launchConfig.getPreferredDelegate(modes);
		if (delegate != null) {
			ILaunchConfigurationDelegate launchDelegate = delegate.getDelegate();
			if (launchDelegate instanceof ICRTLaunchDelegate) {
				(((ICRTLaunchDelegate)launchDelegate)).setProbe(probe);			
			}
		}
	}
	
	/**
	 * Lists delegate names for the mode, filtered with extended tools support to the delegate id
	 * mapped to this type id. A single name is chosen without asking, otherwise the user is
	 * prompted. A negative selection or null delegates yields null; otherwise the choice becomes
	 * the preferred delegate.
	 */
	public ILaunchConfigurationDelegate getDelegate(ILaunchConfigurationType type, ILaunchConfigurationWorkingCopy wc, String mode) throws CoreException {
		Set<String> modes = new HashSet<String>();
		modes.add(mode);
		ILaunchDelegate[] delegates = type.getDelegates(modes);
		if (delegates == null) return null;

		int selection = -1;
		String launchTypeId = type.getIdentifier();

		String[] names;
		ArrayList<String> nameList = new ArrayList<String>();
		ArrayList<ILaunchDelegate> delegateList = new ArrayList<ILaunchDelegate>();
		
		for (ILaunchDelegate delegate : delegates) {
			if(Utils.getExtendedToolsSupport()) {
				for(Build2LaunchMapping element : CRTLaunchConfigHandler.build2LaunchMap) {	
					String delegateId = element.getDelegateId(launchTypeId);
					if (delegateId != null && delegate.getId().equals(delegateId)) {
						nameList.add(delegate.getName());
						delegateList.add(delegate);
					}
				}
			}
			else {
				nameList.add(delegate.getName());
				delegateList.add(delegate);
			}
		}					
		
		if (nameList.size() == 1) {
			selection = 0;
		}
		else {
			names = nameList.toArray(new String[nameList.size()]);
			selection = NXPLaunchConfigUtils.requestSelection("Select a launch delegate", "Available launch delegates", "Select a launch delegate", names);
		}
		if (selection < 0) {
			return null;
		}
		wc.setPreferredLaunchDelegate(modes, delegateList.get(selection).getId());
		return delegateList.get(selection).getDelegate();
	}
	

	
	
	/**
	 * Runs emulator discovery for the project and appends one probe wrapper per emulator to the
	 * caller's list, which is never cleared here.
	 */
	@Override
	public void probeDiscovery(IProject project, ILaunchConfiguration launchConfig, String emuDetails, boolean selectFirst, IProgressMonitor monitor
			, List<IDebugProbe> probes) throws CoreException {

		IProgressMonitor subMon = SubMonitor.convert(monitor);
		subMon.beginTask(ProbeDiscoveryJob.getProgressName(), SubMonitor.UNKNOWN);

		TargetDiscovery discovery = new TargetDiscovery(project, false);
		List<IEmus> emus = discovery.getAvailableEmulators(subMon);
		for (IEmus emu : emus) {
			probes.add(new NXPProbe(emu, this));
		}
		subMon.done();	
	}

	
	@Override
	public String getId() {
		return HANDLE_ID;
	}

	/**
	 * True as soon as one build configuration's path, or the fallback binary path, has a matching
	 * launch of the type chosen by getType. Any exception, including getType's type-count error
	 * thrown in this mode, is logged and gives false.
	 */
	@Override
	public boolean exists(IProject project) {
		try {
			ILaunchConfiguration[] current = NXPLaunchConfigUtils.getLaunchConfigurations(project);
			IConfiguration[] buildConfigs = BuildUtils.getBuildConfigurations(project);
			IPath[] buildPaths = new IPath[buildConfigs.length];
			ILaunchConfigurationType defaultType = getType(project, current, true);
			for (int i=0; i<buildConfigs.length; ++i) {
				buildPaths[i] = BuildUtils.getBuildPath(buildConfigs[i]);
			}
			for (int i=0; i<buildConfigs.length; ++i) {
				IPath buildPath = buildPaths[i];	
				if (buildPath == null) {
					// No build artifacts found. Find something to run
					IBinary[] bins = BuildUtils.getProjectBinaries(project);
					IBinary binary = BuildUtils.selectBinary(project, bins);
					if (binary != null) {
						buildPath = binary.getUnderlyingResource().getProjectRelativePath();
					}
				}
				if (buildPath == null) continue;
	
				// if there is one matching config, we can quit here
				if (NXPLaunchConfigUtils.isPresentAndMatches(buildPath, current, defaultType) != null) 
					return true;
		    }
		} catch (Exception e) {
			Reporter.log(e);
		}
		return false;
	}

	/**
	 * @return the enabled
	 */
	@Override
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param enabled the enabled to set
	 */
	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	
	@Override
	public String getProbeId() {
		return PROBE_ID;
	}

	@Override
	public boolean getDefaultEnablement() {
		return true;
	}
	
	
	@Override
	public boolean getGuiFlashProgrammerEnablement() {
		return true;
	}
	
	
	/**
	 * Looks the launch type up by its fixed id; when it is not registered, the error is both
	 * reported and thrown.
	 */
	@Override
	public ILaunchConfigurationType getType() throws Exception {
		ILaunchConfigurationType defaultType = null;
		ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
		defaultType = launchManager.getLaunchConfigurationType(LINKSERVER_LAUNCH_ID);
		if (defaultType == null) {
			Exception exc = new Exception(NLS.bind("Internal error: Launch configuration type ''{0}'' not found!", LINKSERVER_LAUNCH_ID));
			Reporter.reportError(Activator.getDefault().getPluginID(), exc.getMessage());
			throw exc;						
		}
		return defaultType;
	}

	
	/**
	 * Stored until the next createMissingLaunchConfigurations call; null stops attach values being
	 * applied.
	 */
	@Override
	public void attach(Boolean attach) {
		this.attach = attach;
	}
	
	
	
	/**
	 * Each executable, named with the platform's executable extension, is killed in its own try so
	 * one failure doesn't stop the others; the monitor advances by one unit in total.
	 */
	@Override
	public void kill(IProgressMonitor monitor) {
		monitor.setTaskName("Killing LinkServer tools...");
		
		try { ProcessUtils.killTask("crt_emu_cm_redlink" + Utils.getExeExtension()); } catch (Exception ex) { Reporter.log(ex); }
		try { ProcessUtils.killTask(RedlinkServerClient.REDLINK_SERVER_EXE); } catch (Exception ex) { Reporter.log(ex); }
		try { ProcessUtils.killTask("arm-none-eabi-gdb" + Utils.getExeExtension()); } catch (Exception ex) { Reporter.log(ex); }
		
		monitor.worked(1);
	}
	

	@Override
	public void erase(ILaunchConfiguration launch) {
		try {
			// The launch's working copy is assigned to the inherited field before the work item
			// created by getEraseUI is scheduled (the flash dialog's mode ends); failures are only
			// logged.
			wc = launch.getWorkingCopy();
			advancedOptions = false;
			scheduleOperation(eraseItem);
		}
		catch (Exception e) {
			Reporter.log(e);
		}
	}

	@Override
	public void program(ILaunchConfiguration launch) {
		try {
			// Same pattern as erase, using the work item created by getProgrammUI.
			wc = launch.getWorkingCopy();
			advancedOptions = false;
			scheduleOperation(programItem);
		}
		catch (Exception e) {
			Reporter.log(e);
		}
	}
	
	
	@Override
	protected AbstractFlashWorkItem getEraseUI() {
		// A new work item is created on every call and replaces the one erase would schedule.
		eraseItem = new LinkServerEraseWorkItem(this);
		return eraseItem;		
	}
	
	
	@Override
	protected AbstractFlashWorkItem getProgrammUI() {
		programItem = new LinkServerProgramWorkItem(this);
		return programItem;
	}
	
	
	@Override
	protected List<AbstractFlashWorkItem> getProbeSpecific() {
		List<AbstractFlashWorkItem> list = new ArrayList<AbstractFlashWorkItem>();
		// The only probe-specific operation is a fresh resurrect work item.
		list.add(new LinkServerResurrectWorkItem(this));
		return list;
	}

	@Override
	public List<AbstractUIProperty> getProbeOptions() {
		// Without advanced options and before a first build, this returns null.
		if (probeOptions == null && isAdvancedOptions()) {
			probeOptions = new ArrayList<AbstractUIProperty>();
			final AbstractUIProperty<String> widget = AbstractUIProperty.createBrowseWidget(this, ID_PROGRAM_SCRIPT, "Connect script", "", "LinkServer connect script");
			widget.setRequired(false);
			widget.setCleanDefault(true);
			widget.addListener(SWT.Modify, new Listener() {
				@Override
				public void handleEvent(Event event) {
					String value = widget.getValue();
					// A path under the scripts home is cut down to its file name; the bare name no
					// longer starts with that path, so a second pass through this listener leaves
					// it alone.
					if (value != null && value.startsWith(Utils.getScriptsHome().toOSString())) {
						value = new File(value).getName();
						scriptWidget.setValue(value);
						scriptWidget.load();
					}
					// if a user selects a new script, remember it
					// reset as soon as any other widget changes value
					if (defaultScript != null) {
						// A value that equals neither the default nor the resurrect script is
						// remembered. For example, with default "a.scp", choosing "b.scp" sets
						// oldScript to "b.scp".
						if (!defaultScript.equals(value) && !RESURRECT_SCRIPT.equals(value)) {
							oldScript = value;
						}
					}
				}
			});
			// The listener reads this field, which is assigned after registration; that is fine
			// because Modify events only fire once the control exists.
			this.scriptWidget = widget;
			widget.setAdvanced(true);
			List<String> scriptExtensions = new ArrayList<String>();
			scriptExtensions.add("scp");
			((BrowseUIProperty)widget).setBasePath(Utils.getScriptsHome());
			((BrowseUIProperty)widget).setExtensions(scriptExtensions);
			probeOptions.add(widget);

	
			// The local variable shadows the field of the same name; it is copied into the field
			// after its listener is registered.
			final AbstractUIProperty<String> flashDriverWidget = AbstractUIProperty.createBrowseWidget(this, ID_DEFAULT_FLASHDRIVER, "Default Flash Driver", "", "Default Flash Driver");
			flashDriverWidget.setRequired(true);
			flashDriverWidget.setCleanDefault(true);
			flashDriverWidget.addListener(SWT.Modify, new Listener() {
				@Override
				public void handleEvent(Event event) {
					String value = flashDriverWidget.getValue();
					// Same stripping as the script widget, but relative to the flash drivers home.
					if (value != null && value.startsWith(Utils.getFlashHome().toOSString())) {
						// strip the paths
						value = new File(value).getName();
						flashDriverWidget.setValue(value);
						flashDriverWidget.load();
					}
				}
			});
			this.flashDriverWidget = flashDriverWidget;
			flashDriverWidget.setAdvanced(true);
			List<String> flashExtensions = new ArrayList<String>();
			flashExtensions.add("cfx");
			((BrowseUIProperty)flashDriverWidget).setBasePath(Utils.getFlashHome());
			((BrowseUIProperty)flashDriverWidget).setExtensions(flashExtensions);
			probeOptions.add(flashDriverWidget);

	
			// Default, SYSRESETREQ, VECTRESET, SOFT
			List<String> enums = new ArrayList<String>();
			
			enums.add(RESET_DEFAULT);
			enums.add(RESET_SYSRESETREQ);			
			enums.add(RESET_VECTRESET);
			enums.add(RESET_SOFT);
			
			AbstractUIProperty probeWidget = AbstractUIProperty.createEnum(this, ID_RESET_HANDLING,
					"Reset Handling", RESET_DEFAULT, "Reset handling strategy", enums, SWT.NONE, 4);
			probeWidget.setAdvanced(true);
			probeWidget.setCleanDefault(true);
			probeOptions.add(probeWidget);

			// The flash reset menu lists the core reset before the system reset, the reverse of
			// the core reset menu.
			enums = new ArrayList<String>();
			enums.add(RESET_FLASH_DEFAULT);
			enums.add(RESET_FLASH_CORE);
			enums.add(RESET_FLASH_SYS);
			enums.add(RESET_FLASH_SOFT);
			
			probeWidget = AbstractUIProperty.createEnum(this, ID_FLASH_RESET_HANDLING,
					"Flash Reset Handling", RESET_FLASH_DEFAULT, "Reset handling strategy before running a flash driver", enums, SWT.NONE, 4);
			probeWidget.setAdvanced(true);
			probeWidget.setCleanDefault(true);
			probeOptions.add(probeWidget);

			// Boolean option, off by default.
			probeWidget = AbstractUIProperty.createBoolean(this, ID_VECTOR_CATCH,
					"Reset the target on connection", false, "Reset the target on connection");
			probeWidget.setAdvanced(true);
			probeWidget.setCleanDefault(true);
			probeOptions.add(probeWidget);
		}
		return probeOptions;
	}

	@Override
	public boolean checkProbe(IDebugProbe probe, IProject project, ILaunchConfiguration launchConfig) throws CoreException {
		boolean found = false;

		// Without a launch, the answer depends only on whether a probe was given.
		if (launchConfig == null) {
			if (probe != null) {
				return true;
			}
			else {
				return false;
			}
		}

		List<IDebugProbe> probes = new ArrayList<IDebugProbe>();
		ILaunchConfigurationWorkingCopy wc = launchConfig.getWorkingCopy();		
		String serialNumber;

		// get the stored serial number from the launch. This is NOT restored during plugin restore so need 
		// to save to launch in main tab/flash tool ConfigNeedsUpdate etc
		String storedSerial = TargetDiscovery.getSerialNumber(wc);
	
		// Full discovery runs synchronously, with no progress reporting, before the stored serial
		// is checked.
		probeDiscovery(project, launchConfig, "", false, new NullProgressMonitor(), probes);
		// discovery has completed, check if probe in current is here
		
		found = false;
		// If there is no previous serial then do not add it to the list
		if(storedSerial.isEmpty())
		{
			return false;
		}
		// Found when any discovered probe builds the same serial identifier as the one stored in
		// the launch.
		for (IDebugProbe p : probes) {
			serialNumber = TargetDiscovery.buildSerialNumberIdentifier((IEmus) p.getInterface());
			if (serialNumber.equals(storedSerial)) {
				found = true;
			}
		}
 
		return found;
	}
	
	@Override
	protected void createProbeControl(Composite fContents) {
		if (isAdvancedOptions()) {
			// Add the probe specific properties
			Composite section = AbstractUIProperty.createSection(fContents, com.fenvavio.debugcommon.flash.Messages.AbstractNXPLaunchConfigHandler_12, 
					com.fenvavio.debugcommon.flash.Messages.AbstractNXPLaunchConfigHandler_13, 2, toolkit, 1);
			// Each option widget creates its control inside the new section; getProbeOptions
			// builds the list on its first call.
			for (AbstractUIProperty widget : getProbeOptions()) {
				widget.create(section);
			}
		}
	}
	
	public String getDefaultFlashDriver()
	{
		// Reads the current value of the option registered under this key and returns it as a
		// string.
		return AbstractFlashWorkItem.getValue(CRTLaunchConfigHandler.ID_DEFAULT_FLASHDRIVER, null, getProbeOptions()).toString();
	}
	
	public String getConnectScript()
	{
		return AbstractFlashWorkItem.getValue(CRTLaunchConfigHandler.ID_PROGRAM_SCRIPT, null, getProbeOptions()).toString();
	}
	
	
	@Override
	protected void setProbeDefaults(IProject project) {
		super.setProbeDefaults(project);
		
		// Clearing the remembered script first keeps a previous project's choice from carrying
		// over.
		oldScript = null;
		defaultScript = "";

		// Relies on getProbeOptions having created scriptWidget and flashDriverWidget, which
		// happens once advanced options are on.
		if (isAdvancedOptions()) {
			TargetConfig tc = TargetConfig.findTargetConfig(project.getName());
			if (tc != null) {
				String value = LinkServerFlashWorkItem.getDefaultScript(tc, null);
				defaultScript = value;
				scriptWidget.setValue(value);
				scriptWidget.load();
				
				// The old decoration is disposed so decorations don't stack when defaults are
				// applied again.
				if (decFlashDriverWidget != null) {
					decFlashDriverWidget.dispose();
				}
				decFlashDriverWidget = new ControlDecoration(flashDriverWidget.getControl(), SWT.BOTTOM | SWT.LEFT);
				decFlashDriverWidget.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_INFORMATION).getImage());
				decFlashDriverWidget.setShowOnlyOnFocus(false);
				decFlashDriverWidget.setDescriptionText("The GUI Flash Tool inherits the target device and flash driver(s)\nto use from the selected project's memory configuration. If the\nmemory configuration specifies the flash driver in the\n\"Default Flash driver\" field, then you can override that driver\nhere. However this override functionality is disabled where the\nflash driver(s) are associated with specific memory regions.");
				decFlashDriverWidget.setShowHover(true);
				// The flash-driver override is enabled only when the project's memory setup names
				// a default driver; otherwise the widget is disabled and the decoration explains
				// why.
				if (LinkServerFlashWorkItem.hasDefaultFlashDriver(getProject())) {
					flashDriverWidget.setEnabled(true);
					flashDriverWidget.setValue(tc.getFlashDriver());
					flashDriverWidget.load();
					decFlashDriverWidget.hide();
				}
				else {
					decFlashDriverWidget.show();
					flashDriverWidget.setEnabled(false);
				}
			}
			else {
				Reporter.log(new Status(IStatus.ERROR, Activator.getDefault().getPluginID(), "Unable to find target configuration for project " + project.getName()));
				if (jTagWidget != null) {
					jTagWidget.setEnabled(false);
				}
			}
		}
	}
	

	@Override
	protected void updateProbeOptions(AbstractFlashWorkItem workItem) {
		if (isAdvancedOptions()) {
			if (workItem instanceof LinkServerResurrectWorkItem) {
				// For the resurrect item the user's own script wins, else the resurrect script.
				// For example, with oldScript null, selecting resurrect shows RESURRECT_SCRIPT,
				// and selecting erase afterwards shows defaultScript.
				if (oldScript == null || oldScript.isEmpty() || oldScript.equals(RESURRECT_SCRIPT) ) {
					scriptWidget.setValue(RESURRECT_SCRIPT);
				}
				else {
					scriptWidget.setValue(oldScript);
				}
			}
			else {
				// For all other items the user's own script wins, else the target's default.
				if (oldScript == null || oldScript.isEmpty() || oldScript.equals(defaultScript)) {
					scriptWidget.setValue(defaultScript);
				}
				else {
					scriptWidget.setValue(oldScript);
				}
			}
			scriptWidget.load();
		}
	}



	/**
	 * Builds a shell-specific preamble defining workspace, flash directory, IDE directory and IDE
	 * bin variables. The command's literal paths are replaced by variable references and the
	 * command is prefixed with the bin directory. Debug, vendor, probe handle and core index
	 * options are then removed.
	 */
	@Override
	protected String cleanCommand(String command, TargetConfig targetConfig, ScriptShell shell) {
		// add the variables 
		String vars = "";
		
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		String ws = workspace.getRoot().getLocation().toOSString();
		// Forward slashes keep these paths matching the command, which is converted the same way
		// below.
		ws = ws.replace("\\", "/");
		vars = addSet(shell) + WORKSPACE_LOC + addEqual(shell) + needQuoting(ws) + "\n";
		String flashDir = targetConfig.getFlashPath().toOSString();
		flashDir = Utils.replaceVariables(flashDir, targetConfig.getProject());
		flashDir = flashDir.replace("\\", "/");
		vars += addSet(shell) + FLASH_DIR + addEqual(shell) + needQuoting(flashDir)+ "\n";
		String ideDir = Utils.getInstallHome().toPortableString();
		ideDir = ideDir.replace("\\", "/");
		
		vars += addSet(shell) + IDE_DIR + addEqual(shell) + needQuoting(ideDir)+ "\n";
		String ideBin = "bin";
		// IDE_BIN is defined through a reference to IDE_DIR, so the preamble must set IDE_DIR
		// first.
		ideBin = useVar(IDE_DIR, shell) + "/" + ideBin;
		vars += addSet(shell) + IDE_BIN + addEqual(shell) + needQuoting(ideBin)+ "\n";
							
		command = command.replace("\\", "/");
		// replace the path variables
		command = command.replace(ws, useVar(WORKSPACE_LOC, shell));
		command = command.replace(flashDir, useVar(FLASH_DIR, shell));
		// PowerShell needs the call operator to run a command given through a variable path.
		command = vars + "\n"+ (ScriptShell.POWERSHELL.equals(shell) ? "& " : "") + useVar(IDE_BIN, shell) + "/" + command;			
		// remove duplicate vars
		command = command.replaceAll("\\s-g(?=\\s|$)", "");
		// With asRegex, "--vendor foo " is removed together with its trailing space; an option
		// with no whitespace after its value is left in place.
		command = command.replaceAll(asRegex("--debug"), "");
		command = command.replaceAll(asRegex("--vendor"), "");
		// remove app specific params
		command = command.replaceAll("-ProbeHandle=[0-9]+", "");
		command = command.replaceAll("-CoreIndex=[0-9]+", "");
		
		// The character class holds only a space, so any run of two or more spaces becomes one.
		command = command.replaceAll("[\\040\\040]{2,}", " ");	// add to fix double spaces
		// Any run of two or more slashes anywhere in the command becomes one.
		command = command.replaceAll("[//]{2,}", "/"); // add to fix double slashes
		return command;
	}
	
	
	/**
	 * The pattern is the option name, optional whitespace, an optional run of letters, digits or
	 * hyphens, one whitespace, an optional alphanumeric word and one whitespace.
	 */
	private String asRegex(String option) {
		return option + "[\\s]*[\\-a-zA-Z0-9]*\\s[a-zA-Z0-9]*\\s";
	}
	
	
}

/*
 * Finds the registered launch-configuration handlers (one per debug-probe kind) once at class load
 * and routes launch-configuration work for a project to the right one. Callers list a project's
 * launch configurations filtered by build configuration, handler and user selection, then ask a
 * handler to create missing ones or regenerate one, recording which handler served each project in
 * a shared map. Further helpers pick a configuration (asking the user when several match), build
 * referenced projects before launch, start launches, terminate running launches in a blocking job,
 * and send analytics events with device, SDK and probe details.
 */
package com.fenvavio.debugcommon.emulator;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.partssupport.AbstractChipConfigurationDatabase;
import com.fenvavio.config.database.partssupport.PartSupportConfiguration;
import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.interfaces.IDebugProbe;
import com.fenvavio.debugcommon.interfaces.ILaunchConfigHandler;
import com.fenvavio.debugcommon.ui.ProbesDialog;
import com.fenvavio.debugcommon.ui.TabListSelectionDialog;
import com.fenvavio.debugcommon.utils.LaunchScriptUtils;
import com.fenvavio.utils.analytics.Analytics;
import com.fenvavio.utils.general.Reporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationsDialog;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class NXPLaunchConfigUtils {

	/**
	 * Launch group id used to open the standard launch configurations dialog on the debug group.
	 */
	private static final String LAUNCH_GROUP = "org.eclipse.debug.ui.launchGroup.debug"; //$NON-NLS-1$

	private static final String ATT_CLASS = "class";

	private static final String ELEM_HANDLER = "handler";

	private static final String EMPTY_STRING = "";

	/**
	 * Project to handler, filled when a refresh or create call resolves a handler; read back by
	 * getConfigurationHandle.
	 */
	private static Map<IProject, ILaunchConfigHandler> map = new HashMap<>();

	private static final String EXTENSION_POINT_ID = "com.fenvavio.debugcommon.launch.config.handler"; //$NON-NLS-1$
	/**
	 * Valid extensions contributed to EXTENSION_POINT_ID, gathered before buildExtension turns
	 * them into handler objects.
	 */
	private static List<IExtension> extensionsRegistry = new ArrayList<>();
	/**
	 * Handler instances in the registry's extension order; the order decides which handler
	 * findHandle returns first.
	 */
	private static List<ILaunchConfigHandler> extensions = new ArrayList<>();

	/**
	 * Launch attributes saved before a configuration is regenerated and written back onto the new
	 * one by refreshLaunchConfig.
	 */
	private static final String[] copyAttrNames = { //
			"com.fenvavio.ctrlcenter.targetconfig", //
			"com.fenvavio.ctrlcenter.targetname", //
			"com.fenvavio.ctrlcenter.crtInit", //
			"com.fenvavio.ctrlcenter.version", //
			"com.fenvavio.ctrlcenter.OFSemuDetails" };

	static {
		// Order matters: the registry list must be filled before buildExtension walks it, and both
		// run once when the class loads.
		initializeExtensionsRegistry(Platform.getExtensionRegistry());
		buildExtension();
	}

	/**
	 * Returns the shared static list itself, so changes to it affect every lookup in this class.
	 */
	public static List<ILaunchConfigHandler> getExtensions() {
		return extensions;
	}

	/**
	 * Gathers device, SDK and probe details and passes them to the Analytics call chosen by
	 * action; an unknown action sends nothing, and any exception, including a missing values
	 * entry, is logged and never thrown to the caller.
	 */
	public static void doAnalytics(String action, Object data, TargetConfig tc, ILaunchConfiguration launchConfig, ILaunch launch, String... values){
		try {
			List<AbstractChipConfigurationDatabase> cvdbs = PartSupportConfiguration.getInstance().getChipVendorDatabases();
			String device = tc.getVendorPackage().getChip();
			String sdk = null, sdkVersion = null, boardId = null;
			// SDK name, version and board id come from the first chip database whose isInstalled
			// returns false; if none does, all three stay null.
			for(AbstractChipConfigurationDatabase db : cvdbs){
				if (!db.isInstalled()){
					sdk = db.getEntry(tc.getProject(), "sdkName");
					sdkVersion = db.getEntry(tc.getProject(), "sdkVersion");
					boardId = db.getEntry(tc.getProject(), "boardId");
					break;
				}
			}
			// Probe details come from the launch configuration when one is given, otherwise from
			// data when it is an IDebugProbe or a TargetDiscovery; any other data leaves them
			// null.
			String probeManufacturer = null, probeType = null, probeName = null;
			if (launchConfig != null){
				probeName = launchConfig.getAttribute("com.nxp.mcuxpresso.ide.probe.name", "");
				// find type
				String handler = launchConfig.getAttribute("launch.config.handler", "");
				for(ILaunchConfigHandler h : NXPLaunchConfigUtils.getExtensions()){
					if (h.getId().equals(handler)){
						probeType = h.getPrefix();
						break;
					}
				}
				probeManufacturer = launchConfig.getAttribute("com.nxp.mcuxpresso.ide.probe.manufacturer", "");
			}else if (data instanceof IDebugProbe){
				IDebugProbe probe = (IDebugProbe)data;
				probeManufacturer = probe.getProbeManufacturer();
				probeType = probe.getHandler() != null ? probe.getHandler().getPrefix() : null;
				probeName = probe.getProbeName();
			}else if (data instanceof TargetDiscovery){
				TargetDiscovery probe = (TargetDiscovery)data;
				probeManufacturer = probe.getEmulatorManufacturer();
				probeType = "LinkServer";
				probeName = probe.getEmulatorName();
			}
			// Drops a bracketed suffix together with the character before it: "ProbeX (1234)" has
			// '(' at index 7, so substring(0, 6) gives "ProbeX".
			if (probeName != null && probeName.contains("(")){
				int index = probeName.indexOf('(');
				probeName = probeName.substring(0, index-1).trim();
			}

			if ("action.intruction.trace".equals(action)){
				Analytics.actionInstructionTrace(device, sdk, sdkVersion, boardId, probeName, probeManufacturer, probeType, launch);
			} else if ("action.swo.trace".equals(action)){
				Analytics.actionSWOTrace(device, sdk, sdkVersion, boardId, probeName, probeManufacturer, probeType, launch, data);
			} else if ("action.global.vars".equals(action)){
				Analytics.actionGlobals(device, sdk, sdkVersion, boardId, probeName, probeManufacturer, probeType, launch);
			} else if ("action.global.vars.trace".equals(action)){
				Analytics.actionGlobalsTrace(device, sdk, sdkVersion, boardId, probeName, probeManufacturer, probeType, launch);
			} else if ("action.global.vars.plot".equals(action)){
				Analytics.actionGlobalsPlot(device, sdk, sdkVersion, boardId, probeName, probeManufacturer, probeType, launch);
			} else if ("action.debug".equals(action)){
				Analytics.actionDebug(device, sdk, sdkVersion, boardId, probeName, probeManufacturer, probeType, launch);
			} else if("action.peripherals".equals(action)) {
				Analytics.actionPeripherals(data.toString(), device, sdk, sdkVersion, boardId, probeName, probeManufacturer, probeType, launch);
			} else if("action.gui.flash".equals(action)) {
				// Both flash actions read values[0], so callers must pass at least one extra value
				// for them; the boolean marks the advanced variant.
				Analytics.actionGUIFlash(device, sdk, sdkVersion, boardId, probeName, probeManufacturer, probeType, false, values[0]);
			} else if("action.gui.flash.advanced".equals(action)) {
				Analytics.actionGUIFlash(device, sdk, sdkVersion, boardId, probeName, probeManufacturer, probeType, true, values[0]);
			}
		} catch(Exception e){
			Reporter.log(e);
		}
	}

	/**
	 * Keeps only extensions reporting isValid; a missing extension point leaves the list empty and
	 * no handlers are built.
	 */
	private static void initializeExtensionsRegistry(IExtensionRegistry registry) {
		IExtensionPoint point = registry.getExtensionPoint(EXTENSION_POINT_ID);
		if (point != null) {
			for (IExtension extension : point.getExtensions()) {
				if (extension.isValid()) {
					extensionsRegistry.add(extension);
				}
			}
		}
	}

	/**
	 * Each handler's enabled flag comes from the preference store keyed by its probe name, with
	 * the handler's own default enablement used when no preference is stored yet.
	 */
	private static void buildExtension() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();

		// for each extension ...
		for (IExtension extension : extensionsRegistry) {
			// for each configuration element ...
			for (IConfigurationElement element : extension.getConfigurationElements()) {
				if (element.getName().equals(ELEM_HANDLER)) {
					Object[] created = new Object[1];
					// A handler makes its flash forms on the display, so it is created on the UI
					// thread; the runnable touches no static member, as this class may still be
					// loading on the calling thread.
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							try {
								// A failed instantiation is logged and leaves executable null, so
								// the instanceof test below skips that element.
								created[0] = element.createExecutableExtension(ATT_CLASS);
							} catch (CoreException e) {
								Reporter.log(Activator.getDefault().getPluginID(), "Unable to create extension for " + extension, e); //$NON-NLS-1$
							}
						}
					});
					Object executable = created[0];
					if (executable instanceof ILaunchConfigHandler) {
						ILaunchConfigHandler handler = (ILaunchConfigHandler) executable;
						store.setDefault(handler.getProbeName(), handler.getDefaultEnablement());
						handler.setEnabled(store.getBoolean(handler.getProbeName()));
						extensions.add(handler);
					}
				}
			}
		}
	}

	/**
	 * Resolves the handler from the probe value; with no probe value it is the project's own
	 * handler, the one recorded for it or else the one its launch configurations name. With no
	 * handler it returns null.
	 */
	private static ILaunchConfiguration refreshLaunchConfiguration(IProject project, IConfiguration buildConfig,
			IPath applicationPath, ILaunchConfigurationType defaultType, String debugProbe, boolean throwException) throws Exception {
		ILaunchConfigHandler handle = null;
		if (debugProbe != null){
			handle = findHandle(debugProbe);
		} else {
			handle = map.get(project);
			if (handle == null) {
				handle = findHandle(getLaunchConfigurations(project));
			}
		}
		if (handle != null){
			// The project is recorded with the handler that serves it.
			map.put(project, handle);
			return handle.refreshLaunchConfiguration(project, buildConfig, applicationPath, defaultType, debugProbe, null, throwException);
		}
		return null;
	}

	/**
	 * Picks the handler in one of three ways: with neither a probe nor existing configurations the
	 * user chooses a probe in a dialog; with existing configurations the first one whose handler
	 * attribute resolves wins; otherwise the probe value is looked up.
	 */
	private static ILaunchConfiguration [] createMissingLaunchConfigurations(IProject project, ILaunchConfiguration [] current, String debugProbe, boolean throwException) throws Exception {
		ILaunchConfigHandler handle = null;
		IDebugProbe probe = null;
		// Cancelling the probe dialog returns null; closing it without OK gives a null probe and
		// so a null handler, which also returns null.
		if (debugProbe == null && (current == null || current.length == 0)){
			try {
				probe = openProbesDialog(project, null, null, false, null);
				handle = probe != null ? probe.getHandler() : null;
			} catch (OperationCanceledException | InterruptedException e1) {
				return null;
			}
		} else if (current != null && current.length != 0){
			handle = findHandle(current);
		} else if (debugProbe != null){
			handle = findHandle(debugProbe);
		}
		if (handle != null){
			map.put(project, handle);
			// The last argument tells the handler whether it was called without a probe value;
			// probe is non-null only when the dialog path supplied one.
			return handle.createMissingLaunchConfigurations(project, current, debugProbe, probe, throwException, debugProbe == null);
		}
		return null;
	}

	/**
	 * The handler that the first of the configurations naming a registered handler names.
	 */
	private static ILaunchConfigHandler findHandle(ILaunchConfiguration [] current) throws CoreException {
		for(ILaunchConfiguration item: current){
			ILaunchConfigHandler handle = findHandle(item.getAttribute("launch.config.handler", (String) null));
			if (handle != null){
				return handle;
			}
		}
		return null;
	}

	/**
	 * For each handler in turn, the value is tried as probe id, then probe name, then handler id,
	 * so the first handler matching any of them wins; null or no match gives null.
	 */
	public static ILaunchConfigHandler findHandle(String value) {
		for (ILaunchConfigHandler handle : extensions) {
			if (handle.getProbeId().equals(value)){
				return handle;
			} else if (handle.getProbeName().equals(value)){
				return handle;
			} else if (handle.getId().equals(value)){
				return handle;
			}
		}
		return null;
	}

	/**
	 * Opens the probe chooser on the active shell with every registered handler and returns its
	 * result only on OK, otherwise null.
	 */
	public static IDebugProbe openProbesDialog(IProject project, ILaunchConfiguration launchConfig, String emuDetails, boolean selectFirst, ILaunchConfigHandler handle) throws OperationCanceledException, InterruptedException {
		Shell parentShell = Display.getDefault().getActiveShell();
		ProbesDialog dialog = new ProbesDialog(extensions, parentShell, project, launchConfig, emuDetails, selectFirst, handle);
		int option = dialog.open();
		if (option == Dialog.OK) {
			return dialog.getResult();
		}
		return null;
	}


	/**
	 * Variant that never throws: errors are logged and null is returned, the same value used for
	 * cancel or no handler.
	 */
	public static ILaunchConfiguration[] createMissingLaunchConfigurations(IProject project, ILaunchConfiguration [] current, String debugProbe) {
		try {
			return createMissingLaunchConfigurations(project, current, debugProbe, false);
		} catch (Exception e) {
			Reporter.log(e);
		}
		return null;
	}



	/**
	 * Lists the project's existing configurations and creates the missing ones, using the given
	 * probe to choose the handler.
	 */
	public static ILaunchConfiguration[] createLaunchConfigurations(IProject project, String debugProbe) {
		ILaunchConfiguration [] current = getLaunchConfigurations(project);
		return createMissingLaunchConfigurations(project, current, debugProbe);
	}

	/**
	 * With no probe, handler choice falls to existing configurations or, if there are none, to the
	 * probe dialog.
	 */
	public static ILaunchConfiguration[] createLaunchConfigurations(IProject project) {
		ILaunchConfiguration [] current = getLaunchConfigurations(project);
		return createMissingLaunchConfigurations(project, current, null);
	}

	/**
	 * Same as the one-argument form but the handler is asked to throw its errors instead of
	 * reporting them.
	 */
	public static ILaunchConfiguration[] createLaunchConfigurations(IProject project, boolean throwsException) throws Exception {
		ILaunchConfiguration [] current = getLaunchConfigurations(project);
		return createMissingLaunchConfigurations(project, current, null, true);
	}

	/**
	 * BusyIndicator runs the runnable synchronously on the caller's thread, so result[0] holds the
	 * dialog's return code when this returns.
	 */
	public static int openLaunchConfigurationDialogOnGroup(final StructuredSelection selection) {
		final Shell shell = Display.getDefault().getActiveShell();
		// A one-element array lets the anonymous runnable pass back the dialog result, since it
		// cannot assign a local variable.
		final int [] result = new int[1];
		BusyIndicator.showWhile(shell.getDisplay(),
				new Runnable() {
			@Override
			public void run() {
				LaunchConfigurationsDialog dialog = new LaunchConfigurationsDialog(shell, DebugUIPlugin.getDefault().getLaunchConfigurationManager().getLaunchGroup(LAUNCH_GROUP));
				dialog.setOpenMode(LaunchConfigurationsDialog.LAUNCH_CONFIGURATION_DIALOG_OPEN_ON_SELECTION);
				dialog.setInitialSelection(selection);
				result[0] = dialog.open();
			}
		});
		return result[0];
	}

	/**
	 * Removal failures are ignored; the caller gets no signal whether the configuration was
	 * deleted.
	 */
	public static void deleteLaunch(ILaunchConfiguration launch) {
		try {
			launch.delete();
		} catch (CoreException e) {
			// continue ...
		}
	}

	/**
	 * Finds the launch's TargetDiscovery through LaunchScriptUtils and removes its JTAG
	 * configuration file; any failure, including having no discovery, is silently ignored.
	 */
	public static void deleteJtag(ILaunchConfiguration launch) {
		try {
			LaunchScriptUtils lsUtils = new LaunchScriptUtils(launch, false, new NullProgressMonitor());
			TargetDiscovery targetDiscovery = lsUtils.getTargetDiscovery();
			if (targetDiscovery != null) {
				targetDiscovery.deleteJtagConfigFile();
			}
		} catch (Exception e) {
			// continue ...
		}
	}

	/**
	 * Turns the build configuration id into the project's build configuration through BuildUtils,
	 * then delegates with no default type.
	 */
	public static ILaunchConfiguration refreshLaunchConfiguration(IProject project, String configId,
			IPath applicationPath) throws Exception {
		return refreshLaunchConfiguration(project, BuildUtils.getBuildConfiguration(project, BuildUtils.getBuildConfigurationName(project, configId)), applicationPath, null);
	}

	/**
	 * Delegates with no probe value and with errors reported rather than thrown.
	 */
	public static ILaunchConfiguration refreshLaunchConfiguration(IProject project, IConfiguration buildConfig, IPath applicationPath, ILaunchConfigurationType defaultType) throws Exception{
		return refreshLaunchConfiguration(project, buildConfig, applicationPath, defaultType, null, false);
	}


	/**
	 * Regenerates one launch configuration while keeping its selected target attributes;
	 * configurations with no build configuration id are left untouched.
	 */
	private static void refreshLaunchConfig(IProject project, ILaunchConfiguration launchConfig) {
		try {
			ILaunchConfigurationWorkingCopy wc = launchConfig.getWorkingCopy();

			String configId = wc.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_BUILD_CONFIG_ID, new String());
			if (configId.isEmpty()) {
				return;
			}

			String appPath = wc.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, new String());
			String handlerId = wc.getAttribute("launch.config.handler", new String());
			// All values must be read before the delete below, because afterwards only these saved
			// copies remain.
			String[] copyAttr = new String[copyAttrNames.length];
			for(int j = 0; j < copyAttrNames.length; j++){
				copyAttr[j] = wc.getAttribute(copyAttrNames[j], new String());
			}

			wc.delete();

			// Rebuilt by the same handler from the saved build configuration id and program path so
			// the new configuration targets the same build output.
			ILaunchConfiguration newLaunchConfig = refreshLaunchConfiguration(project, BuildUtils.getBuildConfiguration(project,
					BuildUtils.getBuildConfigurationName(project, configId)), new Path(appPath), null, handlerId, false);

			// Copy the saved attributes into the new launch config
			wc = newLaunchConfig.getWorkingCopy();
			// Empty saved values are skipped, so the regenerated configuration keeps its own value
			// for any attribute that was unset.
			for(int j = 0; j < copyAttrNames.length; j++){
				if (!copyAttr[j].isEmpty() ) {
					wc.setAttribute(copyAttrNames[j], copyAttr[j]);
				}
			}
			wc.doSave();
		} catch(Exception e){
			Reporter.log(e);
		}
	}

	/**
	 * Runs the regenerate step for every configuration of the project; a failure on one is logged
	 * inside and does not stop the rest.
	 */
	public static void refreshLaunchConfigs(IProject project) {
		ILaunchConfiguration[] launchConfigs = getLaunchConfigurations(project);
		for(ILaunchConfiguration launchConfig: launchConfigs){
			NXPLaunchConfigUtils.refreshLaunchConfig(project, launchConfig);
		}
	}

	/**
	 * Null until a create or refresh call has mapped a handler to this project.
	 */
	public static ILaunchConfigHandler getConfigurationHandle(IProject project) {
		return map.get(project);
	}


	/**
	 * Returns the running launches, without duplicates, whose configuration has the same contents
	 * as one of the project's configurations; terminated launches are ignored.
	 */
	public static ILaunch [] findMatchingLaunch(IProject project) {
		ILaunchConfiguration [] launchConfig = getLaunchConfigurations(project);
		ArrayList<ILaunch> matching = new ArrayList<>();
		ILaunch [] launches = DebugPlugin.getDefault().getLaunchManager().getLaunches();
		if (launches != null) {
			for(int i = 0; i < launches.length; i++){
				if (!launches[i].isTerminated()){
					ILaunchConfiguration lc = launches[i].getLaunchConfiguration();
					for(ILaunchConfiguration element : launchConfig) {
						if (element.contentsEqual(lc)){
							if (! matching.contains(launches[i])){
								matching.add(launches[i]);
							}
						}
					}
				}
			}
		}
		return matching.toArray(new ILaunch[matching.size()]);
	}

	/**
	 * Shows a fixed title and a count message, and returns the index of the first name equal to
	 * the chosen entry; cancel or no match gives -1.
	 */
	public static int requestSelection(String details, String title, String message, String[] names) {
		TabListSelectionDialog dialog = new TabListSelectionDialog(Display.getDefault().getActiveShell(),
				"Select a Launch configuration",
				String.format("%d launch configurations found. Select one to continue", names.length),
				names);

		if (dialog.open() == Dialog.OK) {
			String selected = dialog.getSelectedEntry();
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals(selected)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Keeps candidates served by the given handler (any handler when null) whose program name, as
	 * BuildUtils resolves it for buildConfig, equals the active configuration's build path; a null
	 * build path keeps nothing.
	 */
	public static ILaunchConfiguration[] getMatchingLaunchConfig(IConfiguration buildConfig, ILaunchConfiguration[] launches, IConfiguration activeConfig, ILaunchConfigHandler handle) {

		IPath activePath =  BuildUtils.getBuildPath(activeConfig); // current path
		ArrayList<ILaunchConfiguration> matching = new ArrayList<>();

		for(ILaunchConfiguration candidate : launches) {
			String app = BuildUtils.getProgramName(buildConfig, candidate);
			if (matchHandle(handle, candidate)) {
				if (activePath != null && activePath.equals(new Path(app))) {
					matching.add(candidate);
				}
			}
		}
		return matching.toArray(new ILaunchConfiguration[matching.size()]);
	}

	/**
	 * Compares the candidate's handler attribute with the handler id; a candidate without the
	 * attribute never matches, and a read error is logged and counts as no match.
	 */
	private static boolean matchHandle(ILaunchConfigHandler handle, ILaunchConfiguration candidate) {
		if (handle == null) {
			return true;
		}
		try {
			String att = candidate.getAttribute("launch.config.handler", (String) null);
			return handle.getId().equals(att);
		} catch (CoreException e) {
			Reporter.log(e);
			return false;
		}
	}

	/**
	 * Narrows the configurations to those matching the active build output and handler when any
	 * match, otherwise keeps them all, then asks the user only when more than one is left.
	 */
	public static ILaunchConfiguration[] selectLaunch(IProject project, ILaunchConfigHandler handle, ILaunchConfiguration[] launches, IConfiguration activeConfig) {
		if (launches == null) {
			return null;
		}

		ILaunchConfiguration[] selected = null;

		// The active configuration serves as both the build configuration and the source of the
		// build path.
		ILaunchConfiguration[] matching = getMatchingLaunchConfig(activeConfig, launches, activeConfig, handle);
		if (matching.length != 0) {
			launches = matching;
		}


		// One or zero configurations are returned as is; several give a one-element array with the
		// user's choice, or null if the user cancels.
		if ((launches.length != 1) && (launches.length != 0)){
			// ask user to select
			String [] launchNames = new String[launches.length];
			for(int i = 0; i < launches.length; i++){
				launchNames[i] = formatLaunchName(launches[i], "\t");
			}
			int index = requestSelection(project.getName(),
					"Select debug configuration for %1$s",
					"%2$d debug configurations found in %1$s. Select configuration to use.", launchNames);
			if (index >= 0){
				selected = new ILaunchConfiguration[]{launches[index]};
			}
			return selected;
		}
		return launches;
	}

	/**
	 * Joins name, program name, file location and type name with sep: with sep " " and no backing
	 * file, this yields "cfg app.axf (local) GDB" for a config named cfg of type GDB.
	 */
	public static String formatLaunchName(ILaunchConfiguration launch, String sep){
		String appName = EMPTY_STRING;
		String launchType;

		try {
			appName = launch.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, EMPTY_STRING);
			ILaunchConfigurationType type = launch.getType();
			launchType = type.getName();
		} catch (CoreException e) {
			launchType = "unknown";
		}

		String location = null;
		IFile file = launch.getFile();
		// Configurations with no workspace file are shown as "(local)"; otherwise the file's full
		// workspace path is used.
		if(file == null) {
			location = "(local)";
		} else {
			location = file.getFullPath().toOSString();
		}
		return String.format("%2$s%1$s%3$s%1$s%4$s%1$s%5$s", sep, launch.getName(), appName, location, launchType); //$NON-NLS-1$
	}

	/**
	 * Builds only when the project references other projects, and then only if the launch's
	 * build-before-launch attribute or preference allows it; otherwise returns true without
	 * building.
	 */
	public static boolean build(IProject project, String title, ILaunchConfiguration launch) throws CoreException {
		if (project.getReferencedProjects().length != 0) {
			boolean buildBeforeLaunch = false;
			// Attribute value 0 means never build, 1 means always, and anything else, including
			// the default 2 used when the attribute is missing, defers to the workbench
			// build-before-launch preference.
			int buildBeforeLaunchValue = launch.getAttribute(ICDTLaunchConfigurationConstants.ATTR_BUILD_BEFORE_LAUNCH, 2);
			if (buildBeforeLaunchValue == 0) {
				buildBeforeLaunch = false;
			} else if (buildBeforeLaunchValue == 1) {
				buildBeforeLaunch = true;
			} else {
				buildBeforeLaunch = DebugUIPlugin.getDefault().getPreferenceStore().getBoolean("org.eclipse.debug.ui.build_before_launch");
			}
			return build(project, title, buildBeforeLaunch);
		}
		return true;
	}

	/**
	 * Returns true when no build is asked for; otherwise returns what BuildUtils.buildProject
	 * reports.
	 */
	private static boolean build(IProject project, String title, boolean buildBeforeLaunch) {
		boolean buildCompleted = true;
		if (buildBeforeLaunch) {
			buildCompleted = BuildUtils.buildProject(project, title, BuildUtils.INCREMENTAL_BUILD, false, true);
		}
		return buildCompleted;
	}

	/**
	 * Hands the launch to the debug UI's background launcher and returns without waiting for the
	 * launch to finish.
	 */
	public static void launchDebugSession(ILaunchConfiguration launch, String mode, boolean wait) throws CoreException {
		DebugUIPlugin.launchInBackground(launch, mode);
	}

	/**
	 * Same as the project form but checks against the given configurations; each running launch is
	 * added at most once.
	 */
	public static ILaunch [] findMatchingLaunch(ILaunchConfiguration [] launchConfig) {

		ArrayList<ILaunch> matching = new ArrayList<>();
		ILaunch [] launches = DebugPlugin.getDefault().getLaunchManager().getLaunches();
		if (launches != null) {
			for(int i = 0; i < launches.length; i++){
				if (!launches[i].isTerminated()){
					ILaunchConfiguration lc = launches[i].getLaunchConfiguration();
					for(ILaunchConfiguration element : launchConfig) {
						if (element.contentsEqual(lc)){
							if (! matching.contains(launches[i])){
								matching.add(launches[i]);
							}
						}
					}
				}
			}
		}
		return matching.toArray(new ILaunch[matching.size()]);
	}



	/**
	 * Terminates every running launch of the configuration inside a user-visible job and blocks
	 * until that job ends, returning its status.
	 */
	public static IStatus terminateLaunches(ILaunchConfiguration launch) {
		final ILaunch[] launches = findMatchingLaunch(new ILaunchConfiguration[] { launch });
		Job job = new Job("Terminating launches...") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				monitor.beginTask("Terminating launches...", launches.length); //$NON-NLS-1$

				for (ILaunch launchItem : launches) {
					monitor.setTaskName("Terminating " + launch.getName()); //$NON-NLS-1$
					if (launchItem.canTerminate()) {
						try {
							launchItem.terminate();
							// After asking to terminate, it waits 100 ms and then polls every 10
							// ms until the launch reports terminated, checking for cancel on each
							// pass.
							Thread.sleep(100);
							while (!launchItem.isTerminated()) {
								Thread.sleep(10);
								if (monitor.isCanceled()) {
									return Status.CANCEL_STATUS;
								}
							}
						} catch (InterruptedException e) {
							Reporter.log(e);
							return Status.CANCEL_STATUS;
						} catch (DebugException e) {
							// The error dialog names the program from the configuration, or
							// "Application" if that attribute cannot be read.
							String appName = "Application";
							try {
								appName = launch.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, appName);
							} catch (CoreException e1) {
								// continue ...
							}
							reportLaunchException(e, appName);
							return Status.CANCEL_STATUS;
						}
					}
					monitor.worked(1);
				}
				return Status.OK_STATUS;
			}
		};
		job.setSystem(false);
		job.setUser(true);
		job.schedule();
		try {
			// Joining blocks the calling thread; if that wait is interrupted, CANCEL_STATUS is
			// returned even though the job may still be running.
			job.join();
		} catch (InterruptedException e) {
			Reporter.log(e);
			return Status.CANCEL_STATUS;
		}
		return job.getResult();
	}

	/**
	 * A single configuration gives its formatted description; zero or several give a message
	 * containing the count.
	 */
	public static String getLaunchConfigurationName(IProject project) {
		ILaunchConfiguration[] launches = getLaunchConfigurations(project);
		if(launches.length == 1) {
			return formatLaunchName(launches[0], " ");
		} else {
			return String.format(Messages.getString("BuildLaunchUtils.2"), launches.length);
		}
	}

	/**
	 * Shows an error dialog whose title names the application and whose body is the exception
	 * status message.
	 */
	private static void reportLaunchException(CoreException e, String appName) {
		String longMsg = e.getStatus().getMessage();
		Reporter.errorDialog(String.format("Error while launching %s", appName), longMsg, e.getStatus());
	}

	/**
	 * Returns the first configuration whose program path equals buildPath and, when a default type
	 * is given, whose type id matches it; configurations that cannot be read are skipped, and no
	 * match gives null.
	 */
	public static ILaunchConfiguration isPresentAndMatches(IPath buildPath, ILaunchConfiguration [] launchConfigs, ILaunchConfigurationType defaultType) {
		String defaultTypeId = null;
		if (defaultType != null) {
			defaultTypeId = defaultType.getIdentifier();
		}
		for (ILaunchConfiguration launchCfg: launchConfigs){
			try {
				if (defaultTypeId != null) {
					if (!defaultTypeId.equals(launchCfg.getType().getIdentifier())){
						continue;
					}
				}
				String prog = launchCfg.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, EMPTY_STRING);
				IPath path = new Path(prog);
				if (path.equals(buildPath)) {
					return launchCfg;
				}
			} catch (CoreException e) {
			}
		}
		return null;
	}

	/**
	 * Restricts the project's configurations to the given and selected ones before creating the
	 * missing ones with no probe value.
	 */
	public static ILaunchConfiguration[] createLaunchConfigurations(IProject project, ILaunchConfiguration[] launches, ILaunchConfiguration[] selectedLaunches) {
		ILaunchConfiguration [] current = getLaunchConfigurations(project, launches, selectedLaunches);
		return createMissingLaunchConfigurations(project, current, null);
	}

	/**
	 * With no name or selection filter, every configuration of the project whose build id and
	 * handler attribute are recognised is returned.
	 */
	public static ILaunchConfiguration[] getLaunchConfigurations(IProject project) {
		return getLaunchConfigurations(project, null, null);
	}

	/**
	 * Lists the launch manager's configurations that name this project, carry one of its build
	 * configuration ids and are served by the given handler.
	 */
	public static ILaunchConfiguration[] getLaunchConfigurations(IProject project, ILaunchConfigHandler handler) {
		IConfiguration[] buildConfigs = BuildUtils.getBuildConfigurations(project);

		ArrayList<ILaunchConfiguration> launchList = new ArrayList<>();

		if(project != null) {

			String projectName = project.getName();
			ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
			try {
				ILaunchConfiguration[] configs = launchManager.getLaunchConfigurations();

				for(ILaunchConfiguration config: configs) {

					try {
						// A configuration of another handler is skipped here, as is one without a
						// handler attribute, because no handler id equals null.
						String attLaunch = config.getAttribute("launch.config.handler", (String) null);
						if (!handler.getId().equals(attLaunch)){
							continue;
						}
					} catch (CoreException e) {
						Reporter.log(e);
					}

					String name = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
					if(name.equals(projectName)) {
						String buildId = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_BUILD_CONFIG_ID, "");

						// A configuration is added once for each build configuration whose id
						// equals its build id.
						for(IConfiguration buildConfig: buildConfigs) {
							String att = config.getAttribute("launch.config.handler", (String) null);
							if (buildConfig.getId().equals(buildId)) {
								if(isSupportedHandler(att)) {
									launchList.add(config);
								}
							}
						}
					}
				}
			}
			catch (CoreException ce) {

			}
		}
		ILaunchConfiguration [] list = new ILaunchConfiguration[launchList.size()];
		launchList.toArray(list);
		return list;
	}

	/**
	 * Same project, build id and handler checks as above, plus an optional name filter; a
	 * CoreException stops the scan and returns what was collected so far, and a null project gives
	 * an empty array.
	 */
	public static ILaunchConfiguration[] getLaunchConfigurations(IProject project, ILaunchConfiguration[] launches, ILaunchConfiguration[] selectLaunches) {
		IConfiguration[] buildConfigs = BuildUtils.getBuildConfigurations(project);

		ArrayList<ILaunchConfiguration> launchList = new ArrayList<>();

		if(project != null) {

			String projectName = project.getName();
			ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
			try {
				ILaunchConfiguration[] configs = launchManager.getLaunchConfigurations();

				configs: for(ILaunchConfiguration config: configs) {

					// When a list is given, a configuration is kept only if a listed configuration
					// has the same name and passes isSelected; a null or empty list filters
					// nothing.
					if (launches != null && launches.length != 0) {
						boolean found = false;
						for(ILaunchConfiguration launch: launches) {
							if (launch.getName().equals(config.getName())) {
								if (isSelected(launch, selectLaunches)) {
									found = true;
									break;
								}
							}
						}
						if (!found) {
							continue configs;
						}
					}

					String name = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
					if(name.equals(projectName)) {
						String buildId = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_BUILD_CONFIG_ID, "");

						for(IConfiguration buildConfig: buildConfigs) {
							String att = config.getAttribute("launch.config.handler", (String) null);

							if (buildConfig.getId().equals(buildId)) {
								if(isSupportedHandler(att)) {
									launchList.add(config);
								}
							}
						}
					}
				}
			}
			catch (CoreException ce) {

			}
		}
		ILaunchConfiguration [] list = new ILaunchConfiguration[launchList.size()];
		launchList.toArray(list);
		return list;
	}


	/**
	 * True only when att is non-null and equals the id of some registered handler.
	 */
	private static boolean isSupportedHandler(String att) {
		for(ILaunchConfigHandler extension : extensions) {
			if (att != null) {
				if (att.equals(extension.getId())){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A null selection accepts everything; otherwise the launch needs the same non-null handler
	 * attribute as some selected configuration, so an empty selection accepts nothing.
	 */
	private static boolean isSelected(ILaunchConfiguration launch, ILaunchConfiguration[] selectedLaunches) {
		if (selectedLaunches == null) {
			return true;
		}
		for(ILaunchConfiguration selectedLaunch: selectedLaunches) {
			try {
				String attLaunch = selectedLaunch.getAttribute("launch.config.handler", (String) null);
				String attCurrent = launch.getAttribute("launch.config.handler", (String) null);
				if (attLaunch != null && attCurrent != null){
					if (attLaunch.equals(attCurrent)){
						return true;
					}
				}
			} catch (CoreException e) {
				Reporter.log(e);
			}
		}
		return false;
	}

	/**
	 * Keeps launches whose non-null handler attribute matches that of any selected configuration,
	 * or all launches when the selection is null; null launches give an empty array, and a read
	 * error ends the filtering, returning the launches kept so far.
	 */
	public static ILaunchConfiguration[] filterLaunches(ILaunchConfiguration [] launches, ILaunchConfiguration[] selectedLaunches) {

		ArrayList<ILaunchConfiguration> launchList = new ArrayList<>();

		try {

			if (launches != null) {
				// do some filtering
				for(ILaunchConfiguration launch: launches) {
					if (selectedLaunches != null){
						boolean match = false;
						for(ILaunchConfiguration selectedLaunch: selectedLaunches) {
							String attSelected = selectedLaunch.getAttribute("launch.config.handler", (String) null);
							String attCurrent = launch.getAttribute("launch.config.handler", (String) null);
							if (attCurrent != null && attCurrent.equals(attSelected)){
								match = true;
								break;
							}
						}
						if (match) {
							launchList.add(launch);
						}
					} else {
						launchList.add(launch);
					}
				}

			}
		}
		catch (CoreException ce) {
		}

		ILaunchConfiguration [] list = new ILaunchConfiguration[launchList.size()];
		return launchList.toArray(list);
	}
}

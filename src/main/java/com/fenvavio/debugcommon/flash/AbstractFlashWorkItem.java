/*
 * Base for a flash operation that runs as an Eclipse user Job and reports to the launch handler's
 * console. run goes through three monitored steps: it checks the MCU through the handler, runs
 * discovery unless flashInfo already holds a probe or target discovery, and then passes the
 * command string to the subclass's flashAction. Subclasses supply the UI content, the options, the
 * title and the command; options and advOptions hold their property widgets, and getValue reads
 * them back by id. transform converts an executable to .bin or .hex with objcopy through
 * ExecCommand, which streams the process output back into processInput.
 */
package com.fenvavio.debugcommon.flash;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.debugcommon.emulator.NXPLaunchConfigUtils;
import com.fenvavio.debugcommon.emulator.TargetDiscovery;
import com.fenvavio.debugcommon.interfaces.IDebugProbe;
import com.fenvavio.debugcommon.ui.properties.AbstractUIProperty;
import com.fenvavio.utils.general.ExecCommand;
import com.fenvavio.utils.general.IExecCommandInputHandler;
import com.fenvavio.utils.general.KeyValuePair;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.StubProgressHandler;
import com.fenvavio.utils.general.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class AbstractFlashWorkItem extends Job  implements IExecCommandInputHandler{

	/**
	 * Both objcopy templates use ${FileName} and ${FileBaseName}, which transform fills from
	 * buildFileMacros, so the output file is written next to the source file.
	 */
	protected static final String CREATE_BINARY_COMMAND = "arm-none-eabi-objcopy -O binary \"${FileName}\" \"${FileBaseName}.bin\"";
	protected static final String CREATE_HEX_COMMAND = "arm-none-eabi-objcopy -O ihex \"${FileName}\" \"${FileBaseName}.hex\"";
	/**
	 * Used by transform only when the chosen template holds no ${ macro; on Windows the two paths
	 * are quoted.
	 */
	protected static final String CMD_FORMAT = Utils.isWindows() ? "%s \"%s\" \"%s\"" : "%s %s %s";
	protected static final String ID_EXECUTABLE_AXF = "axf";
	protected static final String ID_EXECUTABLE_ELF = "elf";
	protected static final String ID_EXECUTABLE_HEX = "hex";
	protected static final String ID_EXECUTABLE_S19 = "s19";
	protected static final String ID_EXECUTABLE_BIN = "bin";

	/**
	 * Reads the tool output line by line and echoes each line to the console. If
	 * StubProgressHandler.processMessage returns true for a line, or the monitor is cancelled,
	 * reading ends by throwing InterruptedException rather than by returning.
	 */
	@Override
	public void processInput(String cmd, InputStream inputStream, IProgressMonitor monitor) throws Exception {
		StubProgressHandler progressHandler = new StubProgressHandler(monitor,true);
		String data;
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

		boolean terminate = false;
		while (!terminate && null != (data = reader.readLine())) {
			// Backspace characters are stripped before the line is logged and parsed.
			data = data.replace("\b", "");
			handler.consoleLog(data,defaultMessageType);
			terminate = progressHandler.processMessage(data)  || monitor.isCanceled();
			if (terminate) {
				throw new InterruptedException();
			}
		}
	}


	protected static final String NL = "\n"; //$NON-NLS-1$
	protected static final String SPACE = " "; //$NON-NLS-1$
	protected static final char DOUBLE_QUOTE = '"'; //$NON-NLS-1$
	protected static final String EMPTY_STRING = ""; //$NON-NLS-1$
	protected static final String ID_EXECUTABLE_FILE = "com.nxp.mcuxpresso.flash.executable.file";
	public static final String VAR_WORKSPACE_LOC = "${workspace_loc}"; //$NON-NLS-1$


	/**
	 * Subclasses add their main property widgets here; for example, LinkServerEraseWorkItem adds
	 * its erase-algorithm enum, which getValue then finds by id.
	 */
	protected List<AbstractUIProperty> options = new ArrayList<AbstractUIProperty>();
	/**
	 * getExecutable reads ID_EXECUTABLE_FILE from this list when no launch configuration is
	 * available.
	 */
	protected List<AbstractUIProperty> advOptions= new ArrayList<AbstractUIProperty>();
	protected AbstractNXPLaunchConfigHandler handler;
	protected FormToolkit toolkit;
	/**
	 * run skips discovery when this holds a probe or a targetDiscovery, and then passes the probe
	 * (or, failing that, the targetDiscovery) to analytics.
	 */
	protected FlashInfo flashInfo;
	/**
	 * Set through setCommand and passed unchanged to flashAction by run.
	 */
	protected String command;

	/**
	 * Console message type used by processInput for the tool's output lines; run itself logs
	 * progress as iMSG_NORMAL and errors as iMSG_ERROR.
	 */
	protected int defaultMessageType = AbstractNXPLaunchConfigHandler.iMSG_NORMAL;

	/**
	 * A non-static inner class, so each instance belongs to a work item; getInfo fills it.
	 */
	public class FlashInfo{
		public IDebugProbe probe;
		public TargetDiscovery targetDiscovery;
		public TargetConfig targetConfig;
		public String filename;
		public String vendor;
		public String pkg;
		public String flashDriver;
	}

	/**
	 * A user, non-system job; the FormToolkit is created on the default display for subclasses to
	 * build their widgets in createContent.
	 */
	public AbstractFlashWorkItem(String name, AbstractNXPLaunchConfigHandler handler) {
		super(name);
		setUser(true);
		setSystem(false);
		this.handler = handler;
		toolkit = new FormToolkit(Display.getDefault());
	}

	/**
	 * Create the main component for this work item to display, this will be a composite with a table layout
	 * @param parent parent composite
	 * @return created Control
	 */
	public abstract Control createContent(Composite parent);

	/**
	 *
	 * @return tooltip
	 */
	public abstract String getTooltip();

	/**
	 * Returns whether this work item is allowed to run (according to user configuration)
	 * @return true is execution is allowed
	 */
	public abstract boolean isComplete();

	/**
	 * get the main options for this widget, advanced options are held in advOptions
	 * @return list of properties
	 */
	public abstract List<? extends AbstractUIProperty> getOptions();

	/**
	 * vendor and pkg default to "" when there is no target config, and flashDriver is never left
	 * null: a missing driver becomes "".
	 */
	protected FlashInfo getInfo(IDebugProbe probe, TargetDiscovery targetDiscovery, TargetConfig targetConfig, String executable){
		FlashInfo info = new FlashInfo();
		info.probe = probe;
		info.targetDiscovery = targetDiscovery;
		info.targetConfig = targetConfig;
		info.filename = executable;
		info.vendor = "";
		info.pkg = "";
		info.flashDriver = null;

		if( targetConfig != null) {
			info.vendor = targetConfig.getVendorPackage().getVendor();
			info.pkg = targetConfig.getVendorPackage().getChip();
			info.flashDriver = targetConfig.getFlashDriver();
		}
		if( info.flashDriver == null ) {
			info.flashDriver = "";		
		}
		return info;
	}

	/**
	 * Builds the command line that will be executed as part of a flash operation
	 * @return built command
	 * @throws Exception to be handled by caller as a regular error
	 */
	public abstract String buildCommand() throws Exception;


	/**
	 * Example: project location "/ws/blinky" and executable "/ws/blinky/Debug/blinky.axf" give
	 * index 0+10+1=11 and file "Debug/blinky.axf". The .bin template expands and runs, and the
	 * method returns "/ws/blinky/Debug/blinky.bin"; a failed conversion throws.
	 */
	protected String transform(String executable, String sourceExtension, String destExtension) throws Exception{

		// Only bin and hex targets are supported; any other extension throws before anything runs.
		String cmd = destExtension.equals(ID_EXECUTABLE_BIN) ? CREATE_BINARY_COMMAND : destExtension.equals(ID_EXECUTABLE_HEX) ? CREATE_HEX_COMMAND : null; 

		if (cmd == null){
			throw new Exception(Messages.AbstractFlashWorkItem_3);
		}
	
		final String projectLocation = handler.getProject().getLocation().toOSString();
		final int index = executable.indexOf(projectLocation) + projectLocation.length() + 1;
		final String file = executable.substring(index);
		
		IFile sourceFile = handler.getProject().getFile(file);
		IPath sourcePath = sourceFile.getProjectRelativePath();
		
		String command;
		if(containsMacro(cmd)) {
			KeyValuePair[] macros = buildFileMacros(sourceFile.getProject(), sourcePath);
			command = Utils.replaceVariables(cmd, macros, true);
		}
		else {
			IPath destPath = sourceFile.getProjectRelativePath().removeFileExtension().addFileExtension(destExtension);
			IPath base = sourceFile.getProject().getLocation();
			command = String.format(CMD_FORMAT, cmd, base.append(sourcePath).toOSString(), base.append(destPath).toOSString());
		}
		
		// A template may hold several commands separated by ';', which run in order. A failed
		// command ends the conversion with an exception; one that throws is logged as an error first.
		final String[] commands = command.split(";");
		for (String singleCommand : commands) {
			int result = 0;
			ExecCommand exec = new ExecCommand(this, false);
			try {
				result = exec.exec(singleCommand, Messages.AbstractFlashWorkItem_4);
			} catch (Exception e) {
				result = -1;
				String msg = String.format(Messages.AbstractFlashWorkItem_5, result);
				handler.consoleLog(msg, AbstractNXPLaunchConfigHandler.iMSG_ERROR);
				handler.consoleLog(e.getMessage(), AbstractNXPLaunchConfigHandler.iMSG_ERROR);
			}
			if (result != 0) {
				throw new Exception(String.format(Messages.AbstractFlashWorkItem_5, result));
			}
		}
		try {
			// Refreshing the project makes the workspace see the file that objcopy created outside
			// it; a refresh failure is only logged.
			sourceFile.getProject().refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
		} catch (CoreException e) {
			Reporter.log(e);
		}
		// Every occurrence of ".axf" (for example) in the path is replaced, not only the final
		// extension.
		return executable.replace("." + sourceExtension, "." + destExtension); //$NON-NLS-1$ //$NON-NLS-2$

	}
	

	/**
	 * Example: project location /ws/blinky and path Debug/blinky.axf give FileName
	 * /ws/blinky/Debug/blinky.axf, FileBaseName /ws/blinky/Debug/blinky and FileExt axf.
	 */
	private KeyValuePair[] buildFileMacros(IProject project, IPath filePath) {
		final IPath base = project.getLocation();
		KeyValuePair[] macros = new KeyValuePair[3];
		macros[0] = new KeyValuePair("FileName", base.append(filePath).toOSString());
		macros[1] = new KeyValuePair("FileBaseName", base.append(filePath).removeFileExtension().toOSString());
		macros[2] = new KeyValuePair("FileExt",filePath.getFileExtension());
		return macros;
	}
	
	private boolean containsMacro(String command) {
		return command.contains("${");
	}
	
	public void setCommand(String command){
		this.command = command;
	}

	/**
	 * If enumValue is given, the result is a Boolean that is true when the stored value equals
	 * enumValue; otherwise it is the raw value. When the option has no value, EMPTY_STRING is
	 * returned in both cases.
	 */
	public static Object getValue(String id, String enumValue, List<AbstractUIProperty> options){
		Object value = AbstractNXPLaunchConfigHandler.getOptionValue(id, options);
		if( value != null ) {
			if( enumValue != null ) {
				return enumValue.equals(value);
			} else {
				return value;
			}
		}
		return EMPTY_STRING;
	}

	/**
	 * A failing MCU check is only logged, so the options are still reset; only options flagged
	 * isCleanDefault go back to their defaults.
	 */
	public void setDefaults(){
		try {
			handler.checkMCU();
		} catch (Exception e) {
			Reporter.log(e);
		}

		if( getOptions() != null ) {
			for(AbstractUIProperty option : getOptions()) {
				if( option.isCleanDefault() )
					option.setValue(option.getDefaultValue());
			}
		}
	}

	/**
	 * get the tab title
	 * @return String
	 */
	protected abstract String getTitle();

	/**
	 * If there is a launch configuration, the program path relative to its project is resolved to
	 * an absolute file-system path. If there is none, or reading it throws CoreException, the
	 * advanced-tab value is used, with ${workspace_loc} expanded, which reverses variableReplace.
	 */
	protected String getExecutable() throws Exception{
		ILaunchConfigurationWorkingCopy wc = handler.getWorkingCopy();
		if( wc != null ) {
			try {
				String file = wc.getAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", ""); //$NON-NLS-1$
				String projectName = wc.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", ""); //$NON-NLS-1$
				IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
				IProject project = root.getProject(projectName);
				return project.getFile(new Path(file)).getLocation().toOSString();
			} catch (CoreException e) {
				Reporter.log(e);
			}
		}
		// no launch configuration - work from the advanced tab
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// getValue returns EMPTY_STRING when the option is unset, so an unset option gives an
		// empty path here.
		String exeValue = getValue(ID_EXECUTABLE_FILE, null, advOptions).toString();
		return exeValue.replace(VAR_WORKSPACE_LOC, workspace.getRoot().getLocation().toOSString());
	}

	protected abstract void flashAction(IProgressMonitor monitor, String cmd) throws Exception;

	/**
	 * The job counts three work units, and cancellation is checked after the first two. Any
	 * exception is logged as an error and reported through operationDone(true, ...), and the job
	 * returns CANCEL_STATUS; on success it reports operationDone(false, ...). monitor.done always
	 * runs.
	 */
	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask(getTitle(), 3);

		try {
			String task = Messages.LinkServerFlashWorkItem_0;
			monitor.setTaskName(task);
			handler.consoleLog(task,AbstractNXPLaunchConfigHandler.iMSG_NORMAL);
			// verify MCU and Probe
			handler.checkMCU();
			monitor.worked(1);
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}

			task = Messages.LinkServerFlashWorkItem_1;
			monitor.setTaskName(task);
			handler.consoleLog(task,AbstractNXPLaunchConfigHandler.iMSG_NORMAL);
			if ((flashInfo != null) && ((flashInfo.targetDiscovery != null) || (flashInfo.probe != null))) {
				// do nothing
			} else {
				handler.discovery();
			}
			monitor.worked(1);
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			
			// The probe takes precedence over targetDiscovery as the analytics subject.
			Object data = flashInfo.probe != null ? flashInfo.probe : flashInfo.targetDiscovery;
			if( handler.isAdvancedOptions() ){
				// checkMCU is called again here to supply its result to the analytics call.
				NXPLaunchConfigUtils.doAnalytics("action.gui.flash.advanced", data, handler.checkMCU(),handler.wc, null, getName());
			} else {
				NXPLaunchConfigUtils.doAnalytics("action.gui.flash", data, handler.checkMCU(),handler.wc, null, getName());
			}

			task = Messages.LinkServerFlashWorkItem_2;
			monitor.setTaskName(task);
			handler.consoleLog(task,AbstractNXPLaunchConfigHandler.iMSG_NORMAL);
			flashAction(monitor, command);
			monitor.worked(1);

			handler.operationDone(false,Messages.LinkServerFlashWorkItem_7, this);
		} catch (Exception e1) {
			handler.consoleLog(e1.getMessage(),AbstractNXPLaunchConfigHandler.iMSG_ERROR);
			handler.operationDone(true, Messages.LinkServerFlashWorkItem_8 + e1.getMessage(), this);
			return Status.CANCEL_STATUS;
		}

		finally{
			monitor.done();
		}
		return Status.OK_STATUS;
	}

	public boolean isAvailable(){
		return true;
	}

	/**
	 * Build any work recipe specific script.
	 * @return Script text or null
	 * @throws Exception if unsupported or build failed.
	 */
	public String buildSpecificScript() throws Exception{
		// By default there is no specific script; subclasses that support one override this.
		return null;
	}

	public void setSpecificScript(String script){
		this.script = script;
	}

	/**
	 * Stored by setSpecificScript for subclasses to use.
	 */
	protected String script = null;

	/**
	 * Example: workspace root /ws and resource /ws/blinky/Debug/blinky.axf give
	 * "${workspace_loc}/blinky/Debug/blinky.axf".
	 */
	public static String variableReplace(IResource resource){
		String path = resource.getLocation().toOSString();
		String root = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
		return path.replace(root, VAR_WORKSPACE_LOC);
	}
}

/*
 * Builds the settings page and the command line for programming an executable into target flash
 * through the emulator stub. The constructor wires linked widgets: the chosen file decides the
 * executable type, and the type decides whether a base address may be entered. Widgets are kept in
 * two lists. advOptions holds the file browser and is shown only when the handler is in advanced
 * mode; options holds the rest. buildSpecifcCommand reads those widget values, the target config
 * and the launch working copy, and joins them into one argument string in a fixed order.
 */
package com.fenvavio.debugcommon.flash;

import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.emulator.BuildUtils;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;
import com.fenvavio.debugcommon.ui.properties.AbstractUIProperty;
import com.fenvavio.debugcommon.ui.properties.BrowseUIProperty;
import com.fenvavio.debugcommon.ui.properties.EnumUIProperty;
import com.fenvavio.utils.general.Reporter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICOutputEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * Adds a program action choice, a reset flag, an executable type and a base address on top of the
 * shared flash work item.
 */
public class LinkServerProgramWorkItem extends LinkServerFlashWorkItem {

    private final static String title = Messages.LinkServerProgramWorkItem_0;
    /**
     * Radio enum of program actions, drawn in its own section by createContent and skipped in the
     * main options loop.
     */
    private AbstractUIProperty<String> actions;
    private AbstractUIProperty<String> baseAddressWidget;
    /**
     * Executable type enum with the choices "axf" and "bin"; the file listener both sets it and
     * enables or disables its choices.
     */
    private AbstractUIProperty executableTypeWidget;
    private AbstractUIProperty executableFileWidget;

    private final static String ID_EXECUTABLE = "com.nxp.mcuxpresso.flash.executable"; //$NON-NLS-1$
    private final static String ID_BASE_ADDRESS = "com.nxp.mcuxpresso.flash.base.address"; //$NON-NLS-1$
    private final static String ID_RESET_TARGET = "com.nxp.mcuxpresso.flash.reset.target"; //$NON-NLS-1$
    private final static String ID_PROGRAM_ACTION = "com.nxp.mcuxpresso.flash.program.action"; //$NON-NLS-1$
    /**
     * The action ids are message strings, not fixed keys, so the same value is both the radio
     * label and the key passed to getValue.
     */
    private final static String ID_PROGRAM_ACTION_MASSERASE = Messages.LinkServerProgramWorkItem_2;
    private final static String ID_PROGRAM_ACTION_VERIFY = Messages.LinkServerProgramWorkItem_3;
    private final static String ID_PROGRAM_ACTION_ERASEONLY = Messages.LinkServerProgramWorkItem_4;
    private final static String ID_PROGRAM_ACTION_CHECKBLANK = Messages.LinkServerProgramWorkItem_5;

    /**
     * Widgets must be built in this order: the listeners use executableTypeWidget and
     * baseAddressWidget, which are assigned later in the constructor, and they only run on UI
     * events after construction ends.
     */
    public LinkServerProgramWorkItem(AbstractNXPLaunchConfigHandler handler) {
        super(Messages.LinkServerProgramWorkItem_6, handler);
        AbstractUIProperty widget;

        widget = AbstractUIProperty.createBrowseWidget(handler, "com.nxp.mcuxpresso.flash.executable.file", Messages.LinkServerProgramWorkItem_1, "", Messages.LinkServerProgramWorkItem_13); //$NON-NLS-1$ //$NON-NLS-2$
        widget.setRequired(true);
        executableFileWidget = widget;
        // Keep the executable type and base address in step with the chosen file
        widget.addListener(SWT.Modify, new Listener () {
            public void handleEvent (Event e) {
                // Runs on every edit of the file field. Example: "app.bin" selects "bin", disables
                // the "axf" choice and enables the base address, while "app.elf" or "app.axf"
                // selects "axf", enables both choices and disables the base address.
                Object value = executableFileWidget.getValue();
                if (value != null) {
                    String fileName = value.toString() ;
                    if (fileName.endsWith("bin")) { //$NON-NLS-1$
                        executableTypeWidget.setValue("bin"); //$NON-NLS-1$
                        ((EnumUIProperty)executableTypeWidget).setEnabled("axf", false); //$NON-NLS-1$
                        ((EnumUIProperty)executableTypeWidget).setEnabled("bin", true); //$NON-NLS-1$
                        baseAddressWidget.setEnabled(true);
                    }
                    else {
                        executableTypeWidget.setValue("axf"); //$NON-NLS-1$
                        ((EnumUIProperty)executableTypeWidget).setEnabled("axf", true); //$NON-NLS-1$
                        ((EnumUIProperty)executableTypeWidget).setEnabled("bin", true); //$NON-NLS-1$
                        baseAddressWidget.setEnabled(false);
                    }
                    // Reloads the enum widget so it shows the value and enabled choices that were
                    // just set.
                    executableTypeWidget.load();
                }
            }
        });
        // The browser filter also accepts "elf", which the listener and getExecutable handle like
        // "axf".
        List<String> extensions = new ArrayList<String>();
        extensions.add("axf"); //$NON-NLS-1$
        extensions.add("bin"); //$NON-NLS-1$
        extensions.add("elf"); //$NON-NLS-1$
        ((BrowseUIProperty)widget).setExtensions(extensions);
        advOptions.add(widget);

        List<String> enums = new ArrayList<String>();
        enums.add("axf"); //$NON-NLS-1$
        enums.add("bin"); //$NON-NLS-1$
        widget = AbstractUIProperty.createEnum(handler, ID_EXECUTABLE, Messages.LinkServerProgramWorkItem_7, "axf", Messages.LinkServerProgramWorkItem_8, enums, SWT.RADIO, 2); //$NON-NLS-1$
        executableTypeWidget = widget;
        // Choosing the type by hand keeps the rule that only a "bin" file takes a base address.
        widget.addListener(SWT.Selection, new Listener () {
            public void handleEvent (Event e) {
                if (executableTypeWidget.getValue().equals("bin")) { //$NON-NLS-1$
                    baseAddressWidget.setEnabled(true);
                }
                else {
                    baseAddressWidget.setEnabled(false);
                }
            }
        });
        options.add(widget);


        // The address must match the pattern, for example "0x1000" or "0X1FFF"; a decimal value
        // such as "4096" does not match.
        widget = AbstractUIProperty.createString(handler, ID_BASE_ADDRESS, Messages.LinkServerProgramWorkItem_12, "", Messages.LinkServerProgramWorkItem_14, "0[xX][0123456789ABCDEFabcdef]+"); //$NON-NLS-1$ //$NON-NLS-2$
        baseAddressWidget = widget;
        baseAddressWidget.setRequired(true);
        options.add(widget);

        widget = AbstractUIProperty.createBoolean(handler, ID_RESET_TARGET, Messages.LinkServerProgramWorkItem_16, true, Messages.LinkServerProgramWorkItem_17);
        options.add(widget);

        List<String> enumValues = new ArrayList<String>();
        enumValues.add(ID_PROGRAM_ACTION_ERASEONLY);
        enumValues.add(ID_PROGRAM_ACTION_MASSERASE);
        enumValues.add(ID_PROGRAM_ACTION_VERIFY);
        enumValues.add(ID_PROGRAM_ACTION_CHECKBLANK);
        // The action enum has an empty label and no tooltip, because createContent puts it in a
        // section that carries its own title.
        actions = AbstractUIProperty.createEnum(handler, ID_PROGRAM_ACTION, "", ID_PROGRAM_ACTION_ERASEONLY, "", enumValues, SWT.RADIO, 2); //$NON-NLS-1$ //$NON-NLS-2$
        options.add(actions);

    }

    @Override
    protected String getTitle() {
        return title;
    }

    /**
     * Lays out two sections: the action radios first, then the file browser (advanced mode only)
     * followed by every other option.
     */
    @Override
    public Control createContent(Composite parent) {
        Composite  control = toolkit.createComposite(parent, SWT.NONE);
        control.setLayout(new TableWrapLayout());
        control.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB));

        Composite actionsSection = AbstractUIProperty.createSection(control, Messages.LinkServerProgramWorkItem_20, Messages.LinkServerProgramWorkItem_21, 1, toolkit, 1);
        actions.create(actionsSection);

        Composite optionsSection = AbstractUIProperty.createSection(control, Messages.LinkServerProgramWorkItem_22, Messages.LinkServerProgramWorkItem_23, 2, toolkit, 1);
        if (handler.isAdvancedOptions()) {
            for (AbstractUIProperty widget : advOptions) {
                widget.create(optionsSection);
            }
        }
        // actions is in options but was already created in actionsSection, so it is skipped here
        // to avoid drawing it twice.
        for (AbstractUIProperty widget : options) {
            if (!widget.equals(actions))
                widget.create(optionsSection);
        }

        return control;
    }


    /**
     * Matches the selected type against the file extension. Example: "out/app.axf" with "bin"
     * selected is passed to transform with "axf" and "bin"; "app.bin" with "axf" selected matches
     * no branch, so an error is logged and the path is returned unchanged. A failed conversion is
     * logged and passed on.
     */
    protected String getExecutable() throws Exception {
        String executable = super.getExecutable();
        Boolean isAxf = (Boolean) getValue(ID_EXECUTABLE, "axf", options); //$NON-NLS-1$
        Boolean isBin = (Boolean) getValue(ID_EXECUTABLE, "bin", options); //$NON-NLS-1$
        try {
            if (isAxf && (executable.endsWith("axf") || executable.endsWith("elf"))) { //$NON-NLS-1$ //$NON-NLS-2$
                return executable;
            }
            else if (isBin && executable.endsWith("axf")) { //$NON-NLS-1$
                return transform(executable, "axf", "bin"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else if (isBin && executable.endsWith("elf")) { //$NON-NLS-1$
                return transform(executable, "elf", "bin"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else if (isBin && executable.endsWith("bin")) { //$NON-NLS-1$
                return executable;
            }
            else {
                Reporter.log(new Status(IStatus.ERROR, Activator.getDefault().getPluginID(), "Executable translation not allowed.")); //$NON-NLS-1$
            }
        } catch (Exception e) {
            Reporter.log(e);
            throw e;
        }
        return executable;
    }

    /**
     * With a working copy the tooltip names the launch's program attribute; otherwise it uses the
     * last path segment of the file widget, or nothing after the message if that segment is
     * missing or empty.
     */
    @Override
    public String getTooltip() {
        try {
            ILaunchConfigurationWorkingCopy wc = handler.getWorkingCopy();
            if (wc != null) {
                return Messages.LinkServerProgramWorkItem_34+wc.getAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", ""); //$NON-NLS-1$ //$NON-NLS-2$
            }
            String exe = new Path (getValue("com.nxp.mcuxpresso.flash.executable.file", null, advOptions ).toString()).lastSegment(); //$NON-NLS-1$
            return Messages.LinkServerProgramWorkItem_34+((exe != null && !exe.isEmpty())?exe:""); //$NON-NLS-1$
        }
        catch (CoreException e) {
            Reporter.log(e);
            return ""; //$NON-NLS-1$
        }
    }

    /**
     * With no working copy there is nothing to check, so the item counts as complete; with one,
     * both the project and program attributes must be set and the program must exist as a file in
     * an existing workspace project.
     */
    @Override
    public boolean isComplete() {
        ILaunchConfigurationWorkingCopy wc = handler.getWorkingCopy();
        if (wc != null) {
            String programName = ""; //$NON-NLS-1$
            String projectName = ""; //$NON-NLS-1$
            try {
                programName = wc.getAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", ""); //$NON-NLS-1$ //$NON-NLS-2$
                projectName = wc.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", ""); //$NON-NLS-1$ //$NON-NLS-2$
                if (projectName.isEmpty() || programName.isEmpty()) {
                    return false;
                }
            } catch (CoreException e) {
                // If reading an attribute fails, the error is logged and the check goes on with
                // the names read so far.
                Reporter.log(e);
            }


            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            IProject project = root.getProject(projectName);
            if (project.exists()) {
                IFile executable = project.getFile(programName);
                return executable.exists();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns a new list each call, with the advanced widgets first and then the common ones, so
     * callers may change it without touching the fields.
     */
    @Override
    public List<? extends AbstractUIProperty> getOptions() {
        List<AbstractUIProperty> options = new ArrayList<AbstractUIProperty>();
        if (handler.isAdvancedOptions()){
            options.addAll(advOptions);
        }
        options.addAll(this.options);
        return options;
    }

    @Override
    public void setDefaults() {
        super.setDefaults();

        // Kept when there is no MCU config, no memory is marked as default flash, or the lookup
        // throws.
        String defaultBaseAddress = "0x00000000"; //$NON-NLS-1$
        try {
            TargetConfig config = handler.checkMCU();
            if (config != null) {
                // The first memory marked as default flash wins. Example: location 268435456
                // formats as "0x10000000", and location 0 gives "0x0", not the padded fallback.
                for (ConfigMemory mem : config.getInfolistDB().getConfigInfo().getConfigMemory()) {
                    if (mem.isDefaultFlash()) {
                        defaultBaseAddress = String.format("0x%x", mem.getLocation()); //$NON-NLS-1$
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            Reporter.log(e);
        }

        // Set as both default and current value so that a reset and a fresh page both show the
        // flash address.
        baseAddressWidget.setDefaultValue(defaultBaseAddress);
        baseAddressWidget.setValue(defaultBaseAddress);
        // The executable file widget exists only in advanced mode's list, so it is defaulted only
        // then.
        if (handler.isAdvancedOptions()) {
            IProject project = handler.getProject();
            setExecutableDefault(project);
        }

    }

    /**
     * Clears the file field, then fills it from project binaries that lie under an output
     * directory of the active build configuration.
     */
    private void setExecutableDefault(IProject project) {
        executableFileWidget.setValue("");

        try {
            ICProjectDescriptionManager mngr = CoreModel.getDefault().getProjectDescriptionManager();
            ICProjectDescription des = mngr.createProjectDescription(project, true);
            ICConfigurationDescription cfg = des.getActiveConfiguration();
            if (cfg != null) {
                IBinary[] binaries = BuildUtils.getProjectBinaries(project);
                ICOutputEntry[] cfgOutDirs = cfg.getBuildSetting().getOutputDirectories();
                // break ends only the inner loop over output directories, so when several binaries
                // match, the last one in the list is the value left in the field.
                for (IBinary binary : binaries) {
                    for (ICOutputEntry outdir : cfgOutDirs) {
                        if (outdir.getFullPath().isPrefixOf(binary.getPath())){
                            IResource resource = binary.getResource();
                            executableFileWidget.setValue(AbstractFlashWorkItem.variableReplace(resource));
                            break;
                        }
                    }
                }
            }
        } catch (CoreException e) {
            Reporter.log(e);
        }

    }

    /**
     * Example with reset on, mass erase chosen and verify off: "<stub> --flash-mass-load-exec
     * \"app.axf\" -g --debug 2 ", followed by the optional flags in the order below.
     */
    @Override
    protected String buildSpecifcCommand(AbstractFlashWorkItem.FlashInfo flashInfo) {

        StringBuilder sb = new StringBuilder(flashInfo.targetDiscovery.getEmulatorStubName());
        sb.append(" "); //$NON-NLS-1$
        String file = flashInfo.filename;
        Boolean massErase = (Boolean)getValue(ID_PROGRAM_ACTION, ID_PROGRAM_ACTION_MASSERASE, options);
        Boolean verify = (Boolean)getValue(ID_PROGRAM_ACTION, ID_PROGRAM_ACTION_VERIFY, options);
        Boolean checkBlank = (Boolean)getValue(ID_PROGRAM_ACTION, ID_PROGRAM_ACTION_CHECKBLANK, options);
        Boolean eraseOnlyRequired = (Boolean)getValue(ID_PROGRAM_ACTION, ID_PROGRAM_ACTION_ERASEONLY, options);
        Boolean reset = (Boolean)getValue(ID_RESET_TARGET, null, options);

        // The reset flag picks the "-exec" form of each load option; only the selected radio
        // action adds text, and the verify and check-blank choices add their flags after it.
        if (reset) {
            if (massErase)
                sb.append("--flash-mass-load-exec"); //$NON-NLS-1$
            if (eraseOnlyRequired)
                sb.append("--flash-load-exec "); //$NON-NLS-1$
        }
        else {
            if (massErase)
                sb.append("--flash-mass-load"); //$NON-NLS-1$
            if (eraseOnlyRequired)
                sb.append("--flash-load "); //$NON-NLS-1$
        }
        if (verify) {
            sb.append(" "); //$NON-NLS-1$
            sb.append("--flash-verify"); //$NON-NLS-1$
        }
        if (checkBlank) {
            sb.append(" "); //$NON-NLS-1$
            sb.append("--flash-check-file"); //$NON-NLS-1$
        }
        // The file name is quoted so that a path with spaces stays one argument.
        sb.append(" "); //$NON-NLS-1$
        sb.append('"');
        sb.append(file);
        sb.append('"');
        sb.append(" "); //$NON-NLS-1$
        sb.append("-g"); //$NON-NLS-1$
        sb.append(" "); //$NON-NLS-1$
        sb.append("--debug"); //$NON-NLS-1$
        sb.append(" "); //$NON-NLS-1$
        sb.append("2"); //$NON-NLS-1$
        sb.append(" "); //$NON-NLS-1$
        // The emulator index is added as "-e" with the number attached, for example 2 gives "-e2
        // "; an index of 0 or less adds nothing.
        int emuNum = flashInfo.targetDiscovery.getEmulatorIndex();
        if (emuNum > 0) {
            sb.append("-e"); //$NON-NLS-1$
            sb.append(emuNum);
            sb.append(" "); //$NON-NLS-1$
        }

        String vendor = flashInfo.targetConfig.getVendorPackage().getVendor();
        if (vendor != null && vendor.trim().length() > 0) {
            sb.append("--vendor"); //$NON-NLS-1$
            sb.append(" "); //$NON-NLS-1$
            sb.append(vendor.trim());
            sb.append(" "); //$NON-NLS-1$
        }

        String pkg = flashInfo.targetConfig.getVendorPackage().getChip();
        if (pkg != null && pkg.trim().length() > 0) {
            sb.append("-p "); //$NON-NLS-1$
            sb.append(pkg.trim());
            sb.append(" "); //$NON-NLS-1$
        }

        // The load base is passed only for a "bin" type with a non-blank address, since only raw
        // binaries need to be told where they load.
        Boolean isBin = (Boolean) getValue(ID_EXECUTABLE, "bin", options); //$NON-NLS-1$
        String base = (String) getValue(ID_BASE_ADDRESS, null, options);
        if (isBin && base != null && !base.trim().isEmpty()) {
            sb.append("--load-base="); //$NON-NLS-1$
            sb.append(base.trim());
            sb.append(" "); //$NON-NLS-1$
        }


        String connectScript = getConnectScript(handler.getWorkingCopy(), flashInfo.targetConfig);
        if (connectScript != null && !connectScript.trim().isEmpty()) {
            sb.append("--ConnectScript"); //$NON-NLS-1$
            sb.append(" "); //$NON-NLS-1$
            sb.append(connectScript.trim());
            sb.append(" "); //$NON-NLS-1$
        }

        // Reset handling is sent only when reset is on and the value is not "Default".
        if (reset) {
            String resetHandling = getResetHandling(handler.getWorkingCopy(), flashInfo.targetConfig);
            if (!"Default".equals(resetHandling)) { //$NON-NLS-1$
                sb.append(" --reset").append(" "); //$NON-NLS-1$ //$NON-NLS-2$
                sb.append(resetHandling.trim());
                sb.append(" "); //$NON-NLS-1$
            }
        }

        // The flash driver reset check below is separate from the reset flag and is applied
        // whatever that flag is.
        boolean vectorCatch = getVectorCatch(handler.getWorkingCopy(), flashInfo.targetConfig);
        if (vectorCatch) {
            sb.append("--vc"); //$NON-NLS-1$
        }

        String resetHandling = getFlashResetHandling(handler.getWorkingCopy(), flashInfo.targetConfig);
        if (!"Default".equals(resetHandling)) { //$NON-NLS-1$
            sb.append(" --flash-driver-reset").append(" "); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append(resetHandling.trim());
            sb.append(" "); //$NON-NLS-1$
        }


        // Extra stub parameters are asked for the flashing connection, using JTAG when it is
        // enabled and SWD otherwise.
        IJtagDiscovery.WireType wireType = flashInfo.targetDiscovery.isJtagEnabled() ? IJtagDiscovery.WireType.JTAG : IJtagDiscovery.WireType.SWD;
        String emulatorAdditional = flashInfo.targetDiscovery.getStubParameter(IJtagDiscovery.ConnectionType.FLASHING, wireType);
        if (emulatorAdditional != null && !emulatorAdditional.trim().isEmpty()) {
            sb.append(" "); //$NON-NLS-1$
            sb.append(emulatorAdditional.trim());
        }

        String commandLine = sb.toString();

        // Post-processing sees the whole built line; the additional options are appended after it,
        // so postProcessCommandLine never changes them.
        commandLine = flashInfo.targetDiscovery.postProcessCommandLine(false, commandLine);
        commandLine+=" "; //$NON-NLS-1$

        String extended = getAdditionalOptions(handler.getWorkingCopy(), flashInfo.targetConfig);
        if (extended != null && !extended.isEmpty()) {
            commandLine += extended;
        }

        return commandLine;
    }
}

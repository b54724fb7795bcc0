/*
 * Builds a page and command line that connect to the target with a connect script and run no flash
 * load. It is offered only when the target's vendor family equals the KINETIS constant, ignoring
 * case. The script browser exists only outside advanced mode, so getOptions, createContent and
 * getConnectScript all branch on that mode. With a launch working copy, the script comes from that
 * widget, or from a default file name when the widget is empty; without one, it comes from the
 * handler.
 */
package com.fenvavio.debugcommon.flash;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.debugcommon.emulator.CRTLaunchConfigHandler;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;
import com.fenvavio.debugcommon.ui.properties.AbstractUIProperty;
import com.fenvavio.debugcommon.ui.properties.BrowseUIProperty;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class LinkServerResurrectWorkItem extends LinkServerFlashWorkItem {

    static final String title = Messages.LinkServerResurrectWorkItem_0;

    private static final String KINETIS = "kinetis"; //$NON-NLS-1$

    /**
     * The script widget starts at "kinetismasserase.scp", is rooted at the scripts home folder and
     * filters for ".scp" files.
     */
    public LinkServerResurrectWorkItem(AbstractNXPLaunchConfigHandler handler) {
        super(Messages.LinkServerResurrectWorkItem_1, handler);
        if (!handler.isAdvancedOptions()) {
            AbstractUIProperty<String> widget = AbstractUIProperty.createBrowseWidget(handler, "com.nxp.mcuxpresso.flash.program.script", Messages.LinkServerResurrectWorkItem_2, "kinetismasserase.scp", Messages.LinkServerResurrectWorkItem_5); //$NON-NLS-1$ //$NON-NLS-2$
            widget.setRequired(true);
            widget.setAdvanced(false);
            List<String> scriptExtensions = new ArrayList<>();
            scriptExtensions.add("scp"); //$NON-NLS-1$
            ((BrowseUIProperty) widget).setBasePath(Utils.getScriptsHome());
            ((BrowseUIProperty) widget).setExtensions(scriptExtensions);
            options.add(widget);
        }
    }


    @Override
    public Control createContent(Composite parent) {
        Composite control = toolkit.createComposite(parent, SWT.NONE);
        control.setLayout(new TableWrapLayout());
        control.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB));
        // The empty label is a spacer above the wrapped description.
        toolkit.createLabel(control, "", SWT.WRAP); //$NON-NLS-1$
        toolkit.createLabel(control, Messages.LinkServerResurrectWorkItem_3, SWT.WRAP);
        // In advanced mode options is empty, so only the two labels are shown.
        if (!handler.isAdvancedOptions()) {
            for (AbstractUIProperty widget : options) {
                widget.create(control);
            }
            return control;
        }
        return control;
    }

    /**
     * A missing MCU config, a missing family or any exception while reading it makes the item
     * unavailable.
     */
    @Override
    public boolean isAvailable() {
        try {
            TargetConfig tc = handler.checkMCU();
            if (tc == null) {
                return false;
            }
            String family = tc.getVendorPackage().getVendorFamily();
            if (family != null && KINETIS.equals(family.toLowerCase())) {
                return true;
            }
            return false;
        }
        catch (Exception e) {
            Reporter.log(e);
            return false;
        }
    }


    @Override
    public String getTooltip() {
        return Messages.LinkServerResurrectWorkItem_4;
    }

    /**
     * No input must be checked before running, because the script widget always has a default.
     */
    @Override
    public boolean isComplete() {
        return true;
    }

    /**
     * Returns the live options list outside advanced mode and null in advanced mode, where no
     * script widget exists.
     */
    @Override
    public List<AbstractUIProperty> getOptions() {
        if (!handler.isAdvancedOptions()) {
            return options;
        }
        else {
            return null;
        }
    }


    @Override
    protected String getTitle() {
        return title;
    }

    /**
     * The working copy decides where the script comes from: the widget value when a launch is
     * given, falling back to "kinetismasserase.scp" when that value is empty. With no launch, the
     * handler is cast to CRTLaunchConfigHandler and its connect script is used.
     */
    @Override
    protected String getConnectScript(ILaunchConfiguration launch, TargetConfig targetConfig) {
        if (launch != null) {
            String script = AbstractFlashWorkItem.getValue("com.nxp.mcuxpresso.flash.program.script", null, options).toString(); //$NON-NLS-1$
            if (script != null && !script.isEmpty()){
                return script;
            }
            return "kinetismasserase.scp"; //$NON-NLS-1$
        }
        else {
            return ((CRTLaunchConfigHandler)handler).getConnectScript();
        }
    }

    /**
     * Example with emulator index 1: "<stub> --connect -g --debug 2 -e1 ", then vendor, chip and
     * "--ConnectScript <script> "; unlike the program item, no file, flash action, reset or load
     * base is passed.
     */
    @Override
    protected String buildSpecifcCommand(AbstractFlashWorkItem.FlashInfo flashInfo) {
        StringBuilder sb = new StringBuilder(flashInfo.targetDiscovery.getEmulatorStubName());
        sb.append(" "); //$NON-NLS-1$
        sb.append("--connect"); //$NON-NLS-1$
        sb.append(" "); //$NON-NLS-1$
        sb.append("-g"); //$NON-NLS-1$
        sb.append(" "); //$NON-NLS-1$
        sb.append("--debug"); //$NON-NLS-1$
        sb.append(" "); //$NON-NLS-1$
        sb.append("2"); //$NON-NLS-1$
        sb.append(" "); //$NON-NLS-1$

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

        // The connect script is always added, since getConnectScript falls back to a default name
        // when a launch is given.
        String connectScript = getConnectScript(handler.getWorkingCopy(), flashInfo.targetConfig);
        sb.append("--ConnectScript"); //$NON-NLS-1$
        sb.append(" "); //$NON-NLS-1$
        sb.append(connectScript);
        sb.append(" "); //$NON-NLS-1$

        boolean vectorCatch = getVectorCatch(handler.getWorkingCopy(), flashInfo.targetConfig);
        if (vectorCatch) {
            sb.append("--vc"); //$NON-NLS-1$
        }
        IJtagDiscovery.WireType wireType = flashInfo.targetDiscovery.isJtagEnabled() ? IJtagDiscovery.WireType.JTAG : IJtagDiscovery.WireType.SWD;
        String emulatorAdditional = flashInfo.targetDiscovery.getStubParameter(IJtagDiscovery.ConnectionType.FLASHING, wireType);
        if (emulatorAdditional != null && !emulatorAdditional.trim().isEmpty()) {
            sb.append(" "); //$NON-NLS-1$
            sb.append(emulatorAdditional.trim());
        }

        String commandLine = sb.toString();

        // Additional options are appended after post-processing, so postProcessCommandLine never
        // changes them.
        commandLine = flashInfo.targetDiscovery.postProcessCommandLine(false, commandLine);
        commandLine+=" "; //$NON-NLS-1$
        String extended = getAdditionalOptions(handler.getWorkingCopy(), flashInfo.targetConfig);
        if (extended != null && !extended.isEmpty()) {
            commandLine += extended;
        }

        return commandLine;
    }


}

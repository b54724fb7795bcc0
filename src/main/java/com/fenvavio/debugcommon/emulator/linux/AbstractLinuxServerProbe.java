/*
 * Linux probe that keeps the inherited DFU boot but passes almost every other probe operation to a
 * RedlinkServerEmuHandler built for this instance. Booting runs in two stages: first the inherited
 * DFU boot, when the superclass says one is needed, and then the handler's own boot. Discovery,
 * stub parameters and options, flash command lines, enablement, part suitability, connect and
 * close are all answered by the handler. requiresBoot merges both sides, so the probe counts as
 * needing a boot if either the DFU layer or the handler does.
 */
package com.fenvavio.debugcommon.emulator.linux;

import com.fenvavio.debugcommon.emulator.TargetDiscovery;
import com.fenvavio.debugcommon.emulator.common.redlinkserver.RedlinkServerEmuHandler;
import com.fenvavio.debugcommon.interfaces.IEmuFlashCallback;
import com.fenvavio.debugcommon.interfaces.IEmus;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;
import com.fenvavio.debugcommon.utils.ConnectionDetails;
import com.fenvavio.utils.dialogs.GadgetData;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public abstract class AbstractLinuxServerProbe extends AbstractLinuxCommonDFUProbe {
    protected RedlinkServerEmuHandler initRedlinkServerEmuHandler() {
        return new RedlinkServerEmuHandler(this);
    }

    /**
     * Created once per instance during construction through the overridable factory above, so a
     * subclass picks the handler type; LinuxEmuCmsisDap returns a CmsisDapEmuHandler here.
     */
    private final RedlinkServerEmuHandler emuHandler = initRedlinkServerEmuHandler();

    // Override boot behaviour (if we require booting only)
    @Override
    public boolean bootProbe(IProgressMonitor monitor) throws Exception {
        // Uses super.requiresBoot() rather than this.requiresBoot(), because the override below
        // also includes the handler and would start a DFU boot the superclass does not need. If
        // the superclass needs no boot, booted starts true and the handler's bootProbe alone
        // decides the result. If the DFU boot returns false, the handler is never asked to boot.
        boolean booted = super.requiresBoot() ? super.bootProbe(monitor) : true;
        if (booted)
            booted = emuHandler.bootProbe(monitor);

        return booted;
    }

    // Thunk to RedlinkServerEmuHandler for all other methods
    @Override
    public IEmus[] discoverEmulators(IProgressMonitor monitor) {
        return emuHandler.discoverEmulators(monitor);
    }

    @Override
    public String getStubParameter(IJtagDiscovery.ConnectionType connectionType, IJtagDiscovery.WireType wireType) {
        return emuHandler.getStubParameter(connectionType, wireType);
    }

    @Override
    public String getName() {
        return emuHandler.getName();
    }

    @Override
    public String[] getStubDebugOptions() {
        return emuHandler.getStubDebugOptions();
    }

    @Override
    public String getStubExeName() {
        return emuHandler.getStubExeName();
    }

    @Override
    public String buildFlashCommandline(String commandLine, GadgetData[] gadgetData, IEmuFlashCallback callback) {
        return emuHandler.buildFlashCommandline(commandLine, gadgetData, callback);
    }

    @Override
    public GadgetData[] getStubFlashOptionsUI(GadgetData[] gadgetData, IEmuFlashCallback callback) {
        return emuHandler.getStubFlashOptionsUI(gadgetData, callback);
    }

    @Override
    public void initialize(TargetDiscovery targetDiscovery, String stubBasename) {
        emuHandler.initialize(targetDiscovery, stubBasename);
    }

    @Override
    public boolean isEnabled() {
        return emuHandler.isEnabled();
    }

    @Override
    public boolean isSuitableFor(String proc, String vendor, String part) {
        return emuHandler.isSuitableFor(proc, vendor, part);
    }

    @Override
    public boolean requiresBoot() {
        // True when either layer needs a boot; for example, a DFU layer answering false and a
        // handler answering true gives true.
        return super.requiresBoot() || emuHandler.requiresBoot();
    }

    @Override
    public void setEnabled(boolean enable) {
        emuHandler.setEnabled(enable);
    }

    @Override
    public void setOption(String option) {
        emuHandler.setOption(option);
    }

    @Override
    public boolean supportsSwv() {
        return emuHandler.supportsSwv();
    }

    @Override
    public IStatus connect(ConnectionDetails details) {
        return emuHandler.connect(details);
    }

    @Override
    public void close() {
        emuHandler.close();
    }

    @Override
    public IJtagDiscovery getJtagDiscovery() {
        return emuHandler.getJtagDiscovery();
    }
}

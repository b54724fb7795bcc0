/*
 * Forwards almost every probe operation to a RedlinkServerEmuHandler while keeping the Windows
 * HID/DFU behaviour inherited from its parent. The handler is created once, in the constructor,
 * through the overridable initRedlinkServerEmuHandler, so subclasses can supply another handler
 * type. Booting combines both layers. The parent's DFU boot runs first when the parent alone says
 * it is needed, and the handler boots only if that step succeeded. requiresBoot reports true if
 * either layer needs a boot.
 */
package com.fenvavio.debugcommon.emulator.win;

import com.fenvavio.debugcommon.emulator.TargetDiscovery;
import com.fenvavio.debugcommon.emulator.common.redlinkserver.RedlinkServerEmuHandler;
import com.fenvavio.debugcommon.interfaces.IEmuFlashCallback;
import com.fenvavio.debugcommon.interfaces.IEmus;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;
import com.fenvavio.debugcommon.utils.ConnectionDetails;
import com.fenvavio.utils.dialogs.GadgetData;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public abstract class AbstractWinServerProbe extends AbstractWinCommonDFUHidProbe {


    /**
     * Method overridden by CMSIS-DAP hosted by Redlink Server so we can use the Cmsis DAP handler.
     */
    protected RedlinkServerEmuHandler initRedlinkServerEmuHandler() {
        // Passes this probe to the handler so the handler can call back into it.
        return new RedlinkServerEmuHandler(this);
    }

    /**
     * Final and assigned only in the constructor, so every delegating method below sees the same
     * handler.
     */
    private final RedlinkServerEmuHandler emuHandler;

    public AbstractWinServerProbe() {
        // This call runs before subclass field initializers, so an override must not depend on its
        // own instance fields, which are still null or zero at that point.
        emuHandler = initRedlinkServerEmuHandler();
    }

    @Override
    public boolean bootProbe(IProgressMonitor monitor) throws Exception {
        boolean parentOk = true;
        // Calls super.requiresBoot() rather than this.requiresBoot(), which would also include the
        // handler's need and any subclass override.
        if (super.requiresBoot()) {
            // Performs the inherited DFU firmware load.
            parentOk = super.bootProbe(monitor);
        }
        if (parentOk) {
            // Handler boot runs only after the parent step succeeded or was not needed.
            return emuHandler.bootProbe(monitor);
        } else {
            return false;
        }
    }

    @Override
    public IEmus[] discoverEmulators(IProgressMonitor monitor) {
        // Discovery comes entirely from the handler; the inherited getVidPids lookup is not
        // consulted here.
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
    public String buildFlashCommandline(String commandLine, GadgetData[] flashData, IEmuFlashCallback callback) {
        return emuHandler.buildFlashCommandline(commandLine, flashData, callback);
    }

    @Override
    public GadgetData[] getStubFlashOptionsUI(GadgetData[] flashData, IEmuFlashCallback callback) {
        return emuHandler.getStubFlashOptionsUI(flashData, callback);
    }

    @Override
    public void initialize(TargetDiscovery targetDiscovery, final String stubBasename) {
        emuHandler.initialize(targetDiscovery, stubBasename);
    }

    @Override
    public boolean isEnabled() {
        return emuHandler.isEnabled();
    }

    @Override
    public boolean isSuitableFor(String mcuProc, String vendor, String mcuPart) {
        return emuHandler.isSuitableFor(mcuProc, vendor, mcuPart);
    }

    @Override
    public boolean requiresBoot() {
        // True if either the inherited DFU logic or the handler needs a boot; bootProbe above then
        // runs whichever parts apply.
        return super.requiresBoot() || emuHandler.requiresBoot();
    }

    @Override
    public void setEnabled(boolean enabled) {
        emuHandler.setEnabled(enabled);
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
        // Closing is left wholly to the handler; the parent class keeps no connection state here.
        emuHandler.close();
    }

    @Override
    public IJtagDiscovery getJtagDiscovery() {
        return emuHandler.getJtagDiscovery();
    }

}

/*
 * Linux DFU probe whose identity, part matching, stub settings, boot IDs, boot image and flash
 * options all come from one IRedlinkData object supplied by RedlinkDataFactory. The inherited DFU
 * boot and the lsusb device listing use the booted and DFU VID/PIDs that this object provides.
 * Flash options from the UI are turned into a stub command line by that same object.
 */
package com.fenvavio.debugcommon.emulator.linux;

import com.fenvavio.debugcommon.IRedlinkData;
import com.fenvavio.debugcommon.emulator.common.CommonEmuOptions;
import com.fenvavio.debugcommon.emulator.common.RedlinkDataFactory;
import com.fenvavio.debugcommon.emulator.common.vidpid.VidPid;
import com.fenvavio.debugcommon.interfaces.IEmuFlashCallback;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;
import com.fenvavio.utils.dialogs.GadgetData;

public class LinuxEmuRedlink extends AbstractLinuxCommonDFUProbe {
    // Redlink data
    protected IRedlinkData redlink = new RedlinkDataFactory().getRedlinkData();

    @Override
    public String getName() {
        return this.redlink.getName();
    }

    @Override
    public String getParameter(IJtagDiscovery.ConnectionType connectionType, IJtagDiscovery.WireType wireType) {
        return this.redlink.getParameter(connectionType, wireType);
    }

    @Override
    public String getStubExeName() {
        return this.redlink.getStubExeName();
    }

    @Override
    public boolean isSuitableFor(String proc, String vendor, String part) {
        return this.redlink.isSuitableFor(proc, vendor, part);
    }

    @Override
    protected VidPid[] getBootedVidPid() {
        return this.redlink.getBootedVidPid();
    }

    @Override
    protected String getBootPicture() {
        return this.redlink.getBootPicture();
    }

    @Override
    protected VidPid getDfuVidPid() {
        return this.redlink.getDfuVidPid();
    }

    @Override
    protected String getImageName() {
        return this.redlink.getImageName();
    }

    @Override
    public String[] getStubDebugOptions() {
        // The debug options from the Redlink data are passed through
        // CommonEmuOptions.getStubOptions before they reach the stub, rather than being returned
        // unchanged.
        return CommonEmuOptions.getStubOptions(this.redlink.getStubDebugOptions());
    }

    @Override
    public boolean shouldBeBooted() {
        return this.redlink.shouldBeBooted();
    }

    @Override
    public GadgetData[] getStubFlashOptionsUI(GadgetData[] gadgetData, IEmuFlashCallback callback) {
        return this.redlink.getStubFlashOptionsUI(gadgetData, callback);
    }

    @Override
    public String buildFlashCommandline(String commandLine, GadgetData[] gadgetData, IEmuFlashCallback callback) {
        // Builds the command line through the Redlink data's getStubFlashOptions, with the
        // incoming command line, the gadget values and the callback passed unchanged.
        return this.redlink.getStubFlashOptions(commandLine, gadgetData, callback);
    }
}

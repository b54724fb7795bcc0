/*
 * Adapts an IRedlinkData object, obtained from RedlinkDataFactory, to the
 * AbstractWinCommonDFUHidProbe base. Names, parameters, VID/PIDs, images, boot decisions and flash
 * options are all forwarded to that one object. isEnabled also requires the stub executable to be
 * found on disk and to be runnable. Stub debug options pass through CommonEmuOptions before being
 * returned.
 */
package com.fenvavio.debugcommon.emulator.win;

import com.fenvavio.debugcommon.IRedlinkData;
import com.fenvavio.debugcommon.emulator.common.CommonEmuOptions;
import com.fenvavio.debugcommon.emulator.common.RedlinkDataFactory;
import com.fenvavio.debugcommon.emulator.common.vidpid.VidPid;
import com.fenvavio.debugcommon.interfaces.IEmuFlashCallback;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.general.Utils;

import java.io.File;

public class WinEmuRedlink extends AbstractWinCommonDFUHidProbe {

    /**
     * Each probe instance gets its own data object when it is constructed, and every forwarded
     * call uses that same object.
     */
    protected IRedlinkData redlink = new RedlinkDataFactory().getRedlinkData();

    @Override
    public String getName() {
        return redlink.getName();
    }

    @Override
    public String getParameter(IJtagDiscovery.ConnectionType connectionType, IJtagDiscovery.WireType wireType) {
        return redlink.getParameter(connectionType, wireType);
    }

    @Override
    public String getStubExeName() {
        return redlink.getStubExeName();
    }

    @Override
    public boolean isSuitableFor(String proc, String vendor, String part) {
        return redlink.isSuitableFor(proc, vendor, part);
    }

    @Override
    protected VidPid[] getBootedVidPid() {
        return redlink.getBootedVidPid();
    }

    @Override
    protected String getBootPicture() {
        return redlink.getBootPicture();
    }

    @Override
    protected VidPid getDfuVidPid() {
        return redlink.getDfuVidPid();
    }

    @Override
    protected String getImageName() {
        return redlink.getImageName();
    }

	@Override
	public boolean isEnabled() {
		// Only if the stub version is present and runnable is it enabled.
		File stub = Utils.findInDirs(getStubExeName() + Utils.getExeExtension(), true);
		// The search comes first, so super.isEnabled is consulted only when the stub file exists
		// and can be executed.
		return stub != null && stub.canExecute() && super.isEnabled();
	}

    @Override
    public String[] getStubDebugOptions() {
        // The data object's raw options are passed through CommonEmuOptions.getStubOptions rather
        // than returned as they are.
        return CommonEmuOptions.getStubOptions(redlink.getStubDebugOptions());
    }

    @Override
    public boolean shouldBeBooted() {
        return redlink.shouldBeBooted();
    }

    @Override
    public GadgetData[] getStubFlashOptionsUI(GadgetData[] gadgetData, IEmuFlashCallback callback) {
        return redlink.getStubFlashOptionsUI(gadgetData, callback);
    }

    @Override
    public String buildFlashCommandline(String commandLine, GadgetData[] gadgetData, IEmuFlashCallback callback) {
        // This forwards to getStubFlashOptions, which receives the incoming command line and is
        // expected to return the built one.
        return redlink.getStubFlashOptions(commandLine, gadgetData, callback);
    }
}

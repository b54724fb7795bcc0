/*
 * DFU-booted macOS probe whose name, USB identities, boot image, stub settings and flash options
 * all come from one IRedlinkData object obtained from RedlinkDataFactory at construction. Each
 * override forwards to that object, while USB scanning and booting come from the inherited DFU
 * logic.
 */
package com.fenvavio.debugcommon.emulator.mac;

import com.fenvavio.debugcommon.IRedlinkData;
import com.fenvavio.debugcommon.emulator.common.CommonEmuOptions;
import com.fenvavio.debugcommon.emulator.common.RedlinkDataFactory;
import com.fenvavio.debugcommon.emulator.common.vidpid.VidPid;
import com.fenvavio.debugcommon.interfaces.IEmuFlashCallback;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;
import com.fenvavio.utils.dialogs.GadgetData;

public class MacEmuRedlink extends AbstractMacCommonDFUProbe {
	protected IRedlinkData redlink;

	public MacEmuRedlink() {
		super();
		// Assigned only after super() returns, so these forwarding methods would see null if they
		// were reached during superclass construction.
		this.redlink=new RedlinkDataFactory().getRedlinkData();
	}
	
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
	public boolean isSuitableFor(final String proc, final String vendor, final String part) {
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
    public String[] getStubDebugOptions() {
        // Unlike the other methods, which forward unchanged, this passes the redlink debug options
        // through CommonEmuOptions.getStubOptions before returning them.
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
		// Maps onto the differently named getStubFlashOptions, passing the command line, gadget
		// data and callback through unchanged.
		return redlink.getStubFlashOptions(commandLine, gadgetData, callback);
	}
}

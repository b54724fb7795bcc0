/*
 * Redlink server probe whose USB identities, boot image and wire parameters come from an
 * IRedlinkData object, while the inherited handler covers the other probe calls. The DFU hooks are
 * public here rather than protected.
 */
package com.fenvavio.debugcommon.emulator.mac;

import com.fenvavio.debugcommon.IRedlinkData;
import com.fenvavio.debugcommon.IRedlinkData2;
import com.fenvavio.debugcommon.emulator.common.RedlinkDataFactory;
import com.fenvavio.debugcommon.emulator.common.redlinkserver.ICompositeEmulator;
import com.fenvavio.debugcommon.emulator.common.vidpid.VidPid;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;

public class MacEmuRedlinkServer extends AbstractMacServerProbe implements ICompositeEmulator {
	protected IRedlinkData redlink;

	public MacEmuRedlinkServer() {
		super();
		// The superclass handler field is built before this line runs, so redlink is still null
		// while the handler is constructed.
		this.redlink=new RedlinkDataFactory().getRedlinkData();
	}
	
	@Override
	public String getParameter(IJtagDiscovery.ConnectionType connectionType, IJtagDiscovery.WireType wireType) {
		return redlink.getParameter(connectionType, wireType);
	}

	@Override
	public VidPid[] getBootedVidPid() {
		return redlink.getBootedVidPid();
	}

	@Override
	public String getBootPicture() {
		return redlink.getBootPicture();
	}

	@Override
	public VidPid getDfuVidPid() {
		return redlink.getDfuVidPid();
	}

	@Override
	public String getImageName() {
		return redlink.getImageName();
	}

	@Override
    public boolean shouldBeBooted() {
		return redlink.shouldBeBooted();
	}

	@Override
	public String getProbeName() {
		// The probe name is taken from redlink only when it implements IRedlinkData2; otherwise
		// the inherited name is used.
		if (redlink instanceof IRedlinkData2) {
			return ((IRedlinkData2)redlink).getProbeName();
		} else {
			return super.getProbeName();
		}
	}
}

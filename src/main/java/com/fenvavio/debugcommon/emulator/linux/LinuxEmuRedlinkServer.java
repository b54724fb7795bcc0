/*
 * Redlink server probe in which the DFU boot data (booted and DFU VID/PIDs, boot picture, image
 * name, whether to boot) and the stub parameter come from an IRedlinkData. The name, discovery,
 * connect and other operations stay with the inherited server handler. It also serves as an
 * ICompositeEmulator.
 */
package com.fenvavio.debugcommon.emulator.linux;

import com.fenvavio.debugcommon.IRedlinkData;
import com.fenvavio.debugcommon.IRedlinkData2;
import com.fenvavio.debugcommon.emulator.common.RedlinkDataFactory;
import com.fenvavio.debugcommon.emulator.common.redlinkserver.ICompositeEmulator;
import com.fenvavio.debugcommon.emulator.common.vidpid.VidPid;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;

public class LinuxEmuRedlinkServer extends AbstractLinuxServerProbe implements ICompositeEmulator {
    // Redlink data
    protected IRedlinkData redlink = new RedlinkDataFactory().getRedlinkData();

    @Override
    public String getParameter(IJtagDiscovery.ConnectionType connectionType, IJtagDiscovery.WireType wireType) {
        return this.redlink.getParameter(connectionType, wireType);
    }

    @Override
    public VidPid[] getBootedVidPid() {
        return this.redlink.getBootedVidPid();
    }

    @Override
    public String getBootPicture() {
        return this.redlink.getBootPicture();
    }

    @Override
    public VidPid getDfuVidPid() {
        return this.redlink.getDfuVidPid();
    }

    @Override
    public String getImageName() {
        return this.redlink.getImageName();
    }

    @Override
    public boolean shouldBeBooted() {
        return this.redlink.shouldBeBooted();
    }

    @Override
    public String getProbeName() {
        // Only IRedlinkData2 exposes a probe name, so other Redlink data falls back to the
        // inherited probe name.
        if (this.redlink instanceof IRedlinkData2) {
            return ((IRedlinkData2)this.redlink).getProbeName();
        }
        return super.getProbeName();
    }
}

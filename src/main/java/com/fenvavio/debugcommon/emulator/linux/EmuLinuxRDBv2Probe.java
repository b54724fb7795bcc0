/*
 * Describes the RDB-Link probe, which is matched on a single booted USB VID/PID and never goes
 * through a DFU boot. For that reason it has no DFU VID/PID, no firmware image and no boot
 * picture. Its stub wire argument is HID for SWD and HID JTAG otherwise, and it is offered only
 * for NXP LPC176x parts.
 */
package com.fenvavio.debugcommon.emulator.linux;

import com.fenvavio.debugcommon.emulator.common.vidpid.VidPid;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;

public class EmuLinuxRDBv2Probe extends AbstractLinuxCommonDFUProbe {
    private static final int VID_RDBv2 = 0x21bd;
    private static final int PID_RDBv2 = 0x0001;

    private static final String NXP_VENDOR = "NXP";
    private static final String NXP_PART = "(?i)LPC176.";

    private static final String STUB_PARAMETER_SWD = "-wire=hid";
    private static final String STUB_PARAMETER_JTAG = "-wire=hidjtag %s";

    private static final String LPCXPRESSO_NAME = "RDB-Link";

    @Override
    protected VidPid[] getBootedVidPid() {
        return new VidPid[] { new VidPid(VID_RDBv2, PID_RDBv2) };
    }

    @Override
    protected String getBootPicture() {
        return null;
    }

    @Override
    protected VidPid getDfuVidPid() {
        return null;
    }

    @Override
    protected String getImageName() {
        return null;
    }

    @Override
    public String getName() {
        return LPCXPRESSO_NAME;
    }

    @Override
    protected String getParameter(IJtagDiscovery.ConnectionType connectionType, IJtagDiscovery.WireType wireType) {
        // Discovery connections get an empty config, so JTAG then yields "-wire=hidjtag " with a
        // trailing space; SWD ignores the config entirely.
        String configOption = (connectionType.isDiscovery() ? "" : this.getJtagConfigOption());
        return (wireType.isSwd() ? STUB_PARAMETER_SWD : String.format(STUB_PARAMETER_JTAG, configOption));
    }

    @Override
    public boolean isSuitableFor(String proc, String vendor, String part) {
        // The vendor match ignores case, and because of the short-circuit, part is only read once
        // the vendor is NXP. The pattern must match the whole part name: "lpc1769" matches, while
        // "LPC17690" and "LPC176" do not.
        if (NXP_VENDOR.equalsIgnoreCase(vendor) && part.matches(NXP_PART))
            return true;
        return false;
    }

    @Override
    public boolean requiresBoot() {
        return false;
    }
}

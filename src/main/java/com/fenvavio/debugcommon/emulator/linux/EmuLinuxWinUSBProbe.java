/*
 * Describes the LPC-Link v1.1 probe. It appears on USB under a DFU VID/PID until DFU_IMAGE is
 * loaded, and afterwards under the NXP VID/PID listed as booted. The boot picture, the image name
 * and both IDs feed the inherited DFU boot. The stub wire argument is winUSB for SWD and winUSB
 * JTAG otherwise.
 */
package com.fenvavio.debugcommon.emulator.linux;

import com.fenvavio.debugcommon.emulator.common.LowVoltagePart;
import com.fenvavio.debugcommon.emulator.common.vidpid.VidPid;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;

public class EmuLinuxWinUSBProbe extends AbstractLinuxCommonDFUProbe {
    // DFU VID/PID
    private static final int VID_DFU = 0x0471;
    private static final int PID_DFU = 0xdf55;
    private static final int VID_NXP = 0x1fc9;
    private static final int PID_WINUSB = 0x0009;

    private static final String STUB_PARAMETER_SWD = "-wire=winUSB";
    private static final String STUB_PARAMETER_JTAG = "-wire=winUSBjtag %s";

    private static final String LPCXPRESSO_BOOT_IMAGE = "LPCXpresso_boot";

    private static final String LPCXPRESSO_NAME = "LPC-Link v1.1";

    private static final String DFU_IMAGE = "LPCXpressoWIN.enc";

    /**
     * The ID the device reports once the DFU image is running; the DFU ID below is what it shows
     * before the boot.
     */
    @Override
    protected VidPid[] getBootedVidPid() {
        return new VidPid[] { new VidPid(VID_NXP, PID_WINUSB) };
    }

    @Override
    protected String getBootPicture() {
        return LPCXPRESSO_BOOT_IMAGE;
    }

    @Override
    protected VidPid getDfuVidPid() {
        return new VidPid(VID_DFU, PID_DFU);
    }

    @Override
    protected String getImageName() {
        return DFU_IMAGE;
    }

    @Override
    public String getName() {
        return LPCXPRESSO_NAME;
    }

    @Override
    protected String getParameter(IJtagDiscovery.ConnectionType connectionType, IJtagDiscovery.WireType wireType) {
        // During discovery the JTAG config is left out, so the JTAG argument becomes
        // "-wire=winUSBjtag " followed by an empty option.
        String configOption = (connectionType.isDiscovery() ? "" : this.getJtagConfigOption());
        return (wireType.isSwd() ? STUB_PARAMETER_SWD : String.format(STUB_PARAMETER_JTAG, configOption));
    }

    @Override
    public boolean isSuitableFor(String proc, String vendor, String part) {
        // Low-voltage parts are rejected first; only the remaining parts are passed on to the
        // inherited suitability check.
        if (LowVoltagePart.isLowVoltagePart(proc, vendor, part))
            return false;

        return super.isSuitableFor(proc, vendor, part);
    }
}

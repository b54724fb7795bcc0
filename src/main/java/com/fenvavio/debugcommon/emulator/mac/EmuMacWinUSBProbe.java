/*
 * Describes the LPC-Link v1.1 probe, which is first seen under a DFU USB identity. After the named
 * image is downloaded through the inherited DFU logic, getBootedVidPid gives the NXP WinUSB
 * identity expected once it has booted.
 */
package com.fenvavio.debugcommon.emulator.mac;

import com.fenvavio.debugcommon.emulator.common.LowVoltagePart;
import com.fenvavio.debugcommon.emulator.common.vidpid.VidPid;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;

public class EmuMacWinUSBProbe extends AbstractMacCommonDFUProbe {
	private final static int VID_DFU=0x0471;
	private final static int PID_DFU=0xdf55;
	private final static int VID_NXP=0x1fc9;
	private final static int PID_WINUSB=0x0009;
	private static final String STUB_PARAMETER_SWD = "-wire=winUSB";
	private static final String STUB_PARAMETER_JTAG = "-wire=winUSBjtag %s";
	private static final String LPCXPRESSO_BOOT_IMAGE = "LPCXpresso_boot";
	private static final String LPCXPRESSO_NAME = "LPC-Link v1.1";
	private static final String DFU_IMAGE = "LPCXpressoWIN.enc";
	
	@Override
	protected VidPid[] getBootedVidPid() {
		return new VidPid[]{new VidPid(VID_NXP, PID_WINUSB)};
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
		String configOption = "";
		if (!connectionType.isDiscovery()) {
			// The config option is used only outside discovery, so SWD always gives "-wire=winUSB"
			// and JTAG during discovery gives "-wire=winUSBjtag " with a trailing space.
			configOption = getJtagConfigOption();
		}
		return wireType.isSwd() ? STUB_PARAMETER_SWD : String.format(STUB_PARAMETER_JTAG, configOption) ;
	}

	@Override
	public boolean isSuitableFor(final String proc, final String vendor, final String part) {
		// Low-voltage parts are rejected before the inherited suitability check, so that check
		// never sees them.
		if (LowVoltagePart.isLowVoltagePart(proc, vendor,part)) 
			return false;
		return super.isSuitableFor(proc, vendor, part);
	}
}

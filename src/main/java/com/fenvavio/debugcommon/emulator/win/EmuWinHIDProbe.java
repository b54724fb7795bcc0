/*
 * Sets up the DFU boot base class for an LPC-Link probe in HID mode. The constructor fills the
 * VID/PIDs, stub parameter, script and name that the base reads. The overrides pick the ROM image
 * by Windows version, boot only when the probe_use_old preference is set, and exclude LV parts.
 */
package com.fenvavio.debugcommon.emulator.win;

import com.fenvavio.debugcommon.emulator.common.VidPid;
import com.fenvavio.utils.general.Utils;

public class EmuWinHIDProbe extends AbstractWindowsEmuDFUProbe {

	private static final int VID_NXP_DFU = 0x0471; // Philips
	private static final int PID_NXP_DFU = 0xDF55;
	private static final int VID_NXP = 0x1FC9;
	private static final int PID_HID = 0x0007;
	private static final String STUB_PARAMETER = "-wire=hid";
	private static final String STUB_MATCH = ".*";
	private static final String VIDPID_SCRIPT = "hid.vbs";
	private static final String LPCXPRESSO_BOOT_IMAGE = "LPCXpresso_boot";
	private static final String LPCXPRESSO_NAME = "LPC-Link (HID)";
	private static final String PROBE_IMAGE_FULLSPEED = "LPCXpressoFS.enc";
	private static final String PROBE_IMAGE_HIGHSPEED = "LPCXpressoHS.enc";
	/**
	 * The regex ignores case and matches LPC11, two digits and LV, so LPC1114LV matches and
	 * LPC1114 does not.
	 */
	private static final String LV_PARTS = "(?i)LPC11[0-9]{2}LV.*"; // Can't be used with these devices
	
	public EmuWinHIDProbe() {
		genericVidPid = new VidPid(VID_NXP, PID_HID);
		dfuVidPid = new VidPid(VID_NXP_DFU, PID_NXP_DFU);
		genericParameter = STUB_PARAMETER;
		genericStubMatch = STUB_MATCH;
		internalVidpidScript = VIDPID_SCRIPT;
		// A null external script makes the base run the bundled hid.vbs.
		genericVidpidScript = null;
		genericBootImage = LPCXPRESSO_BOOT_IMAGE;
		genericName = LPCXPRESSO_NAME;
	}
	
	@Override
	public void setOption(String option) {
		// No options
	}

	@Override
	protected String getImageName() {
		// Windows XP gets the full-speed image; every other version gets the high-speed one.
		return Utils.isWindowsXP() ? PROBE_IMAGE_FULLSPEED : PROBE_IMAGE_HIGHSPEED;
	}

	public boolean requiresBoot() {
		// The WinUSB probe tests the same flag the opposite way, so at most one of the two reports
		// that a boot is needed.
		if (!com.fenvavio.debugcommon.Activator.getDefault().getPreferenceStore()
				.getBoolean("probe_use_old")) {
			return false; // If we don't want HID, don't boot.
		}
		return super.requiresBoot();
	}

	public boolean isSuitableFor(String platform, String company, String partNumber) {
		if (partNumber.matches(LV_PARTS)) {
			return false;
		}
		return super.isSuitableFor(platform, company, partNumber);
	}
}

/*
 * Sets up the DFU boot base class for an LPC-Link or RDB-Link probe over WinUSB. The constructor
 * fills the VID/PIDs, stub parameter, bundled vidpid.vbs script and name. The overrides give one
 * fixed ROM image, skip booting when the HID preference is set, and exclude LV parts.
 */
package com.fenvavio.debugcommon.emulator.win;

import com.fenvavio.debugcommon.emulator.common.VidPid;

public class EmuWinUSBProbe extends AbstractWindowsEmuDFUProbe {

	private static final int VID_PHILIPS_DFU = 0x0471; // Philips
	private static final int PID_PHILIPS_DFU = 0xDF55; // Philips
	private static final int VID_NXP = 0x1FC9; // NXP
	private static final int PID_WINUSB = 0x0009; // LPC-Link WinUSB
	private static final String STUB_PARAMETER = "-wire=winUSB";

	private static final String STUB_MATCH = ".*";
	private static final String VIDPID_SCRIPT = "vidpid.vbs";
	private static final String LPCXPRESSO_BOOT_IMAGE = "LPCXpresso_boot";
	private static final String LPCXPRESSO_NAME = "LPC-Link (WinUSB) or RDB-Link";
	private static final String DFU_IMAGE = "LPCXpressoWIN.enc";
	private static final String LV_PARTS = "(?i)LPC11[0-9]{2}LV.*"; // Can't be used with these devices

	public EmuWinUSBProbe() {
		genericVidPid = new VidPid(VID_NXP, PID_WINUSB);
		// The DFU ID is what getNumDfus counts; the booted ID is what waitForBoot waits for after
		// the download.
		dfuVidPid = new VidPid(VID_PHILIPS_DFU, PID_PHILIPS_DFU);
		genericParameter = STUB_PARAMETER;
		genericStubMatch = STUB_MATCH;
		internalVidpidScript = VIDPID_SCRIPT;
		genericVidpidScript = null;
		genericBootImage = LPCXPRESSO_BOOT_IMAGE;
		genericName = LPCXPRESSO_NAME;
	}

	@Override
	public void setOption(String option) {
		// There are currently no supported options
	}

	@Override
	protected String getImageName() {
		return  DFU_IMAGE;
	}

	public boolean requiresBoot() {
		// This is the inverse of the HID probe's check, so the two never both decide to boot.
		if (com.fenvavio.debugcommon.Activator.getDefault().getPreferenceStore()
				.getBoolean("probe_use_old")) {
			return false; // If we want HID, don't boot.
		}
		return super.requiresBoot();
	}

	public boolean isSuitableFor(String platform, String company, String partNumber) {
		// The regex ignores case, so "lpc1102lv" is rejected just as "LPC1102LV" is.
		if (partNumber.matches(LV_PARTS)) {
			return false;
		}
		return super.isSuitableFor(platform, company, partNumber);
	}
}

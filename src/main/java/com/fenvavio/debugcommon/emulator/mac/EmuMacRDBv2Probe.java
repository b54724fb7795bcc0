/*
 * Describes the RDB-Link probe, which is found directly under one fixed booted USB identity and
 * has no DFU stage. Its DFU identity, image and boot picture are therefore all null, and
 * requiresBoot is false.
 */
package com.fenvavio.debugcommon.emulator.mac;

import com.fenvavio.debugcommon.emulator.common.vidpid.VidPid;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;

public class EmuMacRDBv2Probe extends AbstractMacCommonDFUProbe {

	private final static int VID_RDBv2=0x21BD;
	private final static int PID_RDBv2=0x0001;
	private static final String NXP_VENDOR = "NXP";
	private static final String NXP_PART = "(?i)LPC176.";
	private static final String STUB_PARAMETER_SWD = "-wire=hid";
	private static final String STUB_PARAMETER_JTAG = "-wire=hidjtag %s";
	private static final String LPCXPRESSO_NAME = "RDB-Link";

	private static final boolean UNIQUE_PERSISTENT_SERIAL_NUMBER = true;

	
	@Override
	protected VidPid[] getBootedVidPid() {
		return new VidPid[]{new VidPid(VID_RDBv2, PID_RDBv2)};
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
		String configOption = "";
		// The JTAG configuration option is added only for non-discovery connections. SWD ignores
		// it and gives "-wire=hid", while JTAG during discovery gives "-wire=hidjtag " with a
		// trailing space.
		if (!connectionType.isDiscovery()) {
			configOption = getJtagConfigOption();
		}
		return wireType.isSwd() ? STUB_PARAMETER_SWD : String.format(STUB_PARAMETER_JTAG, configOption) ;
	}

	@Override
	public boolean isSuitableFor(final String proc, final String vendor, final String part) {
		// The vendor compares ignoring case, and the part must match the whole pattern, so
		// "lpc1768" passes but "LPC1768X" does not.
		if (NXP_VENDOR.equalsIgnoreCase(vendor) && 
		   (part.matches(NXP_PART)))  
		{
			return true;
		}
		return false;
	}
	
	@Override
	public boolean requiresBoot() {
		return false;
	}

	@Override
	public boolean getUniquePersistentSerialNumber() {
		return UNIQUE_PERSISTENT_SERIAL_NUMBER;
	}
}

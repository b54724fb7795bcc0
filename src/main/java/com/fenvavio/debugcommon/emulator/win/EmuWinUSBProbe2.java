/*
 * Describes the LPC-Link or RDB-Link probe in its WinUSB firmware mode on Windows. It shares the
 * bootloader identity of the HID variant but boots to product id 0x0009 and loads one image on
 * every Windows version. It discovers devices with the vidpid.vbs script and passes winUSB wire
 * arguments to the stub. Boot is wanted only when probe_use_old is clear, the opposite of the HID
 * variant.
 */
package com.fenvavio.debugcommon.emulator.win;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.emulator.common.LowVoltagePart;
import com.fenvavio.debugcommon.emulator.common.vidpid.VidPid;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;

import org.eclipse.jface.preference.IPreferenceStore;

public class EmuWinUSBProbe2 extends AbstractWinEmuDFUProbe {
	private static final String NAME = "LPC-Link (WinUSB) or RDB-Link"; //$NON-NLS-1$
	/**
	 * Replaces the parent's HID script for getVidPids; there is no Windows 10 variant of this
	 * name.
	 */
	private static final String VIDPID_SCRIPT = "vidpid.vbs"; //$NON-NLS-1$

	// DFU detection (NXP boot loader as supplied)
	private static final int VID_NXP_DFU = 0x471;
	private static final int PID_NXP_DFU = 0xDF55;
	
	// Bootloaded probe
	private static final int VID_NXP	= 0x1FC9;
	private static final int PID_WINUSB	= 0x0009;
	
	private static final String STUB_PARAMETER_SWD = "-wire=winUSB"; //$NON-NLS-1$
	private static final String STUB_PARAMETER_JTAG = "-wire=winUSBjtag %s"; //$NON-NLS-1$
    /**
     * One image for all Windows versions, unlike the HID variant's XP split.
     */
    private static final String DFU_IMAGE = "LPCXpressoWIN.enc";

	@Override
	protected VidPid[] getBootedVidPid() {
		return new VidPid[] {
				new VidPid(VID_NXP, PID_WINUSB)
		};
	}
	
	@Override
	protected String getBootPicture() {
		return null;
	}
	
	@Override
	protected VidPid getDfuVidPid() {
		return new VidPid(VID_NXP_DFU, PID_NXP_DFU);
    }

	@Override
	protected String getImageName() {
		return DFU_IMAGE;
	}
	
	@Override
	protected String getVidPidScript() {
	    return VIDPID_SCRIPT;
	}
	
    @Override
    public String getName() {
        return NAME;
    }
    
    @Override
    protected String getParameter(IJtagDiscovery.ConnectionType connectionType, IJtagDiscovery.WireType wireType) {
        String configOption = ""; //$NON-NLS-1$
        if(!connectionType.isDiscovery()) {
            // The JTAG config option is added only for non-discovery connections.
            configOption = getJtagConfigOption();
        }
        // With an empty option the JTAG form is "-wire=winUSBjtag " with a trailing space.
        return (wireType.isSwd()) ? STUB_PARAMETER_SWD : String.format(STUB_PARAMETER_JTAG, configOption);
    }

    @Override
    public boolean isSuitableFor(String mcuProc, String vendor, String mcuPart) {
        // Low voltage parts will not be on LPC-Link
        if(LowVoltagePart.isLowVoltagePart(mcuProc, vendor, mcuPart)) {
            // Low-voltage parts are excluded before the parent's suitability check runs.
            return false;
        }
        return super.isSuitableFor(mcuProc, vendor, mcuPart);
    }
    
    @Override
    public boolean requiresBoot() {
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        // The negation is the reverse of the HID variant's check, so for any one preference value
        // at most one of the two asks to boot.
        return (!store.getBoolean("probe_use_old") && super.requiresBoot()); //$NON-NLS-1$
    }
}

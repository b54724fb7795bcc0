/*
 * Describes the LPC-Link probe in its HID firmware mode on Windows. It gives the bootloader
 * identity seen before boot, the identity after boot, the encrypted firmware image to load and the
 * stub wire arguments. Boot is wanted only when the probe_use_old preference is set. The WinUSB
 * variant, which uses the same bootloader identity, boots only when that preference is clear, so
 * at most one of the two claims the device. A separate preference makes discovery report no probes
 * at all.
 */
package com.fenvavio.debugcommon.emulator.win;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.emulator.common.LowVoltagePart;
import com.fenvavio.debugcommon.emulator.common.vidpid.VidPid;
import com.fenvavio.debugcommon.interfaces.IEmus;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;
import com.fenvavio.utils.general.Utils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;

public class EmuWinHIDProbe2 extends AbstractWinEmuDFUProbe {
	private static final String NAME = "LPC-Link (HID)"; //$NON-NLS-1$
	
	// DFU detection (NXP boot loader as supplied)
	private static final int VID_NXP_DFU = 0x471;
	/**
	 * The bootloader pair returned by getDfuVidPid; it is identical in the WinUSB variant.
	 */
	private static final int PID_NXP_DFU = 0xDF55;
	
	// Bootloaded HID
	private static final int VID_NXP	= 0x1FC9;
	/**
	 * The pair returned by getBootedVidPid once HID firmware is running; the WinUSB variant
	 * differs only in its product id.
	 */
	private static final int PID_HID	= 0x0007;
	
	private static final String STUB_PARAMETER_SWD = "-wire=hid"; //$NON-NLS-1$
	/**
	 * %s receives the JTAG config option, which is empty for discovery connections, giving
	 * "-wire=hidjtag " with a trailing space.
	 */
	private static final String STUB_PARAMETER_JTAG = "-wire=hidjtag %s"; //$NON-NLS-1$
	private static final String PROBE_IMAGE_FULLSPEED = "LPCXpressoFS.enc"; //$NON-NLS-1$
	private static final String PROBE_IMAGE_HIGHSPEED = "LPCXpressoHS.enc"; //$NON-NLS-1$

	@Override
	protected VidPid[] getBootedVidPid() {
		return new VidPid[] {
				new VidPid(VID_NXP, PID_HID)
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
        // Full speed image on Windows XP, high speed otherwise
		String dfuBootImage = null;
        // Windows XP gets the full-speed image; every other Windows version gets the high-speed
        // one.
        if(Utils.isWindowsXP()) {
        	dfuBootImage = PROBE_IMAGE_FULLSPEED;
        } else {
        	dfuBootImage = PROBE_IMAGE_HIGHSPEED;
        }
		return dfuBootImage;
	}
	
    @Override
    public String getName() {
        return NAME;
    }
    
    @Override
    protected String getParameter(IJtagDiscovery.ConnectionType connectionType, IJtagDiscovery.WireType wireType) {
        String configOption = ""; //$NON-NLS-1$
        if(!connectionType.isDiscovery()) {
            // Only non-discovery connections carry the JTAG config option.
            configOption = getJtagConfigOption();
        }
        // SWD ignores configOption entirely; only the JTAG form uses it.
        return (wireType.isSwd()) ? STUB_PARAMETER_SWD : String.format(STUB_PARAMETER_JTAG, configOption);
    }

    @Override
    public boolean isSuitableFor(String mcuProc, String vendor, String mcuPart) {
        // Low voltage parts will not be on LPC-Link
        if(LowVoltagePart.isLowVoltagePart(mcuProc, vendor, mcuPart)) {
            // Rejected before the parent check, so a low-voltage part is never offered this probe
            // whatever the parent would say.
            return false;
        }
        return super.isSuitableFor(mcuProc, vendor, mcuPart);
    }
    
    @Override
    public boolean requiresBoot() {
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        // Both conditions must hold; with the preference clear this probe never asks to boot,
        // leaving the device to the WinUSB variant.
        return (store.getBoolean("probe_use_old") && super.requiresBoot()); //$NON-NLS-1$
    }
    
    @Override
    public IEmus[] discoverEmulators(IProgressMonitor monitor) {
        // If requested ignore HID probes on Windows 8
        final IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        if(store.getBoolean("probe_ignore_hid_win8")) { //$NON-NLS-1$
            Activator.getDefault().trace(String.format("Ignoring any %s probes on Windows 8", getName())); //$NON-NLS-1$
            // Returns an empty array so the caller sees no probes from this class.
            return new IEmus[0];
        }
        return null;
    }
}

/*
 * Supplies the USB device list that the inherited DFU logic needs on macOS. getVidPids runs
 * system_profiler's USB listing and parses it into VidPid entries, and getAllDfuVidPids keeps only
 * the entries equal to one DFU identity.
 */
package com.fenvavio.debugcommon.emulator.mac;

import com.fenvavio.debugcommon.emulator.common.AbstractCommonDFUProbe;
import com.fenvavio.debugcommon.emulator.common.vidpid.VidPid;
import com.fenvavio.debugcommon.emulator.common.vidpid.VidPidSystemProfilerFactory;

import java.util.ArrayList;

/*******************************************************************************
 * Abstract base for DFU Probes used on Macintosh
 ******************************************************************************/
public abstract class AbstractMacCommonDFUProbe extends AbstractCommonDFUProbe {
	private static final String MAC_GET_USB_TYPES="system_profiler SPUSBDataType";

	@Override
	protected VidPid[] getVidPids() {
		return extractVidPids(runScript(MAC_GET_USB_TYPES), new VidPidSystemProfilerFactory());
	}

	@Override
	protected VidPid[] getAllDfuVidPids(VidPid dfu) {
		ArrayList<VidPid> dfuVidPid = new ArrayList<VidPid>();
		// Runs system_profiler afresh on every call. Every equal entry is kept, so two identical
		// boards give two entries and no match gives an empty array.
		for (VidPid element : getVidPids()) {
			if (element.equals(dfu))
				dfuVidPid.add(element);
		}
		return dfuVidPid.toArray(new VidPid[dfuVidPid.size()]) ;
	}
	
}

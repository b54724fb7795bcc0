/*
 * Contract a probe-description object meets for the debugger: its names, its stub executable and
 * connection parameters, its boot and DFU USB identifiers, a suitability test for a probe, device
 * and core, and the building of stub flash and debug options from stored GadgetData settings.
 */
package com.fenvavio.debugcommon;

import com.fenvavio.debugcommon.emulator.common.vidpid.VidPid;
import com.fenvavio.debugcommon.interfaces.IEmuFlashCallback;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;
import com.fenvavio.utils.dialogs.GadgetData;

public interface IRedlinkData {

	public String getName();
	public String getStubExeName();
	/**
	 * The parameter string depends on both the connection type and the wire type, which are types
	 * nested in IJtagDiscovery.
	 */
	public String getParameter(IJtagDiscovery.ConnectionType connectionType, IJtagDiscovery.WireType wireType);
	public String getImageName();
	public String getBootPicture();
	public boolean shouldBeBooted();
	public VidPid[] getBootedVidPid();
	public VidPid getDfuVidPid();
	public boolean isSuitableFor(String proc, String vendor, String part);
	public String getStubFlashOptions(String commandLine, GadgetData[] storedOptions, IEmuFlashCallback flashData);
	public int optionSupported(String optionName);
	public String[] getStubDebugOptions();
	public GadgetData[] getStubFlashOptionsUI(GadgetData[] storedSettings, IEmuFlashCallback flashData);
	
}

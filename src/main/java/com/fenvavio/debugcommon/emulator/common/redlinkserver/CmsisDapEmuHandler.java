/*
 * Specialises the server handler for CMSIS-DAP class probes. It starts enabled, reports its server
 * as LinkServer, accepts probe types matching the listed alternatives, and builds its own JTAG
 * discovery type.
 */
package com.fenvavio.debugcommon.emulator.common.redlinkserver;

import com.fenvavio.debugcommon.interfaces.IEmuProbeHandler;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;

public class CmsisDapEmuHandler extends RedlinkServerEmuHandler
{
	/**
	 * discoverEmulators uses this as a full-match regex, so a probe type of HID is accepted but
	 * HID2 is not.
	 */
	private static final String CMSIS_DAP_SERVER_TYPE = "CMSISDAP|CMSIS-DAP|FTDI|HID|WINUSB";

	public CmsisDapEmuHandler(IEmuProbeHandler parent)
	{
		super(parent);
		this.enabled = true;
	}
	
	@Override
	protected String getServerName()
	{
		return "LinkServer";
	}
	
	@Override
	protected String getProbeType()
	{		
		return CMSIS_DAP_SERVER_TYPE;
	}

	@Override
	public IJtagDiscovery getJtagDiscovery()
	{
		if(fJtagDiscovery == null)
		{
			fJtagDiscovery = new CmsisDapJtagDiscovery(fTargetDiscovery, this);
		}
		return fJtagDiscovery;
	}

}

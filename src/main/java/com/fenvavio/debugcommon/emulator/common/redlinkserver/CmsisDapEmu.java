/*
 * Represents one CMSIS-DAP probe as an IEmus entry, reusing RedlinkServerEmu's forwarding to the
 * shared handler unchanged.
 */
package com.fenvavio.debugcommon.emulator.common.redlinkserver;

import com.fenvavio.debugcommon.emulator.client.RedlinkProbeStatus;

public class CmsisDapEmu extends RedlinkServerEmu
{
	public static final String CMSIS_DAP_NAME = "CMSIS-DAP";

	public CmsisDapEmu(RedlinkServerEmuHandler parent, RedlinkProbeStatus probeStatus)
	{
		super(parent, probeStatus);
	}
}

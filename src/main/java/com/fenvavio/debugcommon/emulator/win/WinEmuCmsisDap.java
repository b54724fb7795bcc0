/*
 * CMSIS-DAP probe on Windows. It reuses the Redlink server probe but plugs in a CmsisDapEmuHandler
 * and always reports that it needs booting.
 */
package com.fenvavio.debugcommon.emulator.win;

import com.fenvavio.debugcommon.emulator.common.redlinkserver.CmsisDapEmuHandler;
import com.fenvavio.debugcommon.emulator.common.redlinkserver.RedlinkServerEmuHandler;

public class WinEmuCmsisDap extends WinEmuRedlinkServer {
    @Override
    protected RedlinkServerEmuHandler initRedlinkServerEmuHandler() {
        return new CmsisDapEmuHandler(this);
    }

    @Override
    public boolean requiresBoot() {
        // CMSIS-DAP devices always require boot
        return true;
    }
}

/*
 * Redlink server probe whose handler is a CmsisDapEmuHandler, and which always reports that it
 * needs a boot whatever the DFU layer or the handler would answer.
 */
package com.fenvavio.debugcommon.emulator.linux;

import com.fenvavio.debugcommon.emulator.common.redlinkserver.CmsisDapEmuHandler;
import com.fenvavio.debugcommon.emulator.common.redlinkserver.RedlinkServerEmuHandler;

public class LinuxEmuCmsisDap extends LinuxEmuRedlinkServer {

    @Override
    protected RedlinkServerEmuHandler initRedlinkServerEmuHandler() {
        return new CmsisDapEmuHandler(this);
    }

    @Override
    public boolean requiresBoot() {
        return true;
    }
}

/*
 * CMSIS-DAP variant of the redlink server probe that swaps in a CmsisDapEmuHandler and always
 * reports that booting is needed.
 */
package com.fenvavio.debugcommon.emulator.mac;

import com.fenvavio.debugcommon.emulator.common.redlinkserver.CmsisDapEmuHandler;
import com.fenvavio.debugcommon.emulator.common.redlinkserver.RedlinkServerEmuHandler;

public class MacEmuCmsisDap extends MacEmuRedlinkServer {
    /**
     * Instantiate the CMSIS-DAP.
     */
    @Override
    protected RedlinkServerEmuHandler initRedlinkServerEmuHandler() {
        return new CmsisDapEmuHandler(this);
    }
 
    /**
     * Override the requiresBoot so that it always returns <code>true</code>
     */
    @Override
    public boolean requiresBoot() { 
        // The inherited bootProbe tests super.requiresBoot(), not this method, so returning true
        // here does not force the DFU stage.
        return true;
	}
}

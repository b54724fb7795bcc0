/*
 * Gives Linux DFU probes their list of attached USB devices by running lsusb and having the
 * inherited extractVidPids parse its output with a VidPidLsusbFactory.
 */
package com.fenvavio.debugcommon.emulator.linux;

import com.fenvavio.debugcommon.emulator.common.AbstractCommonDFUProbe;
import com.fenvavio.debugcommon.emulator.common.vidpid.VidPid;
import com.fenvavio.debugcommon.emulator.common.vidpid.VidPidLsusbFactory;

public abstract class AbstractLinuxCommonDFUProbe extends AbstractCommonDFUProbe {
    private static final String LSUSB = "lsusb";

    @Override
    protected VidPid[] getVidPids() {
        return extractVidPids(runScript(LSUSB), new VidPidLsusbFactory());
    }
    
}

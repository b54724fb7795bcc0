/*
 * Lists the USB vendor/product id pairs that Windows reports for HID and WinUSB devices. It runs
 * an external command and parses its text output. getVidPids uses a preference to choose between a
 * WMIC query and a VBScript run under cscript, then passes the output to extractVidPids with the
 * factory that matches that format. Subclasses can change the script through getVidPidScript.
 */
package com.fenvavio.debugcommon.emulator.win;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.emulator.common.AbstractCommonDFUProbe;
import com.fenvavio.debugcommon.emulator.common.vidpid.VidPid;
import com.fenvavio.debugcommon.emulator.common.vidpid.VidPidCscriptFactory;
import com.fenvavio.debugcommon.emulator.common.vidpid.VidPidWmicFactory;
import com.fenvavio.utils.general.Utils;

import java.io.File;

public abstract class AbstractWinCommonDFUHidProbe extends
        AbstractCommonDFUProbe {
    /**
     * Picked once at class load; Windows 10 gets its own script variant.
     */
    private static final String HID_SCRIPT = (Utils.isWindows10()) ? "hid_win10.vbs"
            : "hid.vbs"; //$NON-NLS-1$
    private static final String CSCRIPT_FORMAT = "cscript //E:vbscript //NoLogo \"%1$s\""; //$NON-NLS-1$
    /**
     * On Windows 10 the query also requests the present property alongside the device id.
     */
    private static final String WMIC_SCRIPT = "wmic path Win32_PnpEntity where (service like \"%%hid%%\" or service like \"%%winusb%%\") get pnpdeviceid" + //$NON-NLS-1$
    		((Utils.isWindows10()) ? ",present" : ""); //$NON-NLS-1$ //$NON-NLS-2$

    @Override
    public VidPid[] getVidPids() {
        
        // If user has specified use of WMIC then return its result immediately...
        if(Activator.getDefault().getPreferenceStore().getBoolean("redlink_useWmic")) { //$NON-NLS-1$
            // With the preference set, the script file is never looked up, so a missing script
            // does not matter.
            return extractVidPids(runScript(WMIC_SCRIPT), new VidPidWmicFactory());
        }
        
        // Goes through getVidPidScript rather than HID_SCRIPT, so a subclass override takes effect
        // here.
        File hidScript = Activator.getDefault().getPluginDataFile(getVidPidScript());
        if (hidScript != null && hidScript.exists()) {
            // The path is quoted in CSCRIPT_FORMAT so a data directory containing spaces stays one
            // argument.
            return extractVidPids(runScript(String.format(CSCRIPT_FORMAT, hidScript)), new VidPidCscriptFactory());
        } else {
            Activator.getDefault().reportError("Unable to find script: " + getVidPidScript()); //$NON-NLS-1$
            // Returns an empty array, never null, after reporting, so callers can iterate the
            // result directly.
            return new VidPid[0];
        }
    }

    protected String getVidPidScript() {
        return HID_SCRIPT;
    }
}

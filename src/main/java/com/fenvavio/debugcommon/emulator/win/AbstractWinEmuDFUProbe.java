/*
 * Adds Windows support for probes that first show up as a DFU bootloader and must be loaded with
 * firmware by the external dfuApp program. It finds that executable in the search directories and
 * builds its argument string from the image path, the download settle time and a log file. It
 * creates a temporary log file and lists DFU-mode devices through either WMIC or a DFU VBScript.
 * That lookup follows the same preference switch as the inherited HID lookup. The order in which
 * these are called is set by the inherited boot code.
 */
package com.fenvavio.debugcommon.emulator.win;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.emulator.common.vidpid.VidPid;
import com.fenvavio.debugcommon.emulator.common.vidpid.VidPidCscriptFactory;
import com.fenvavio.debugcommon.emulator.common.vidpid.VidPidWmicFactory;
import com.fenvavio.debugcommon.utils.CRTDebugUtils;
import com.fenvavio.utils.general.Utils;

import java.io.File;
import java.io.IOException;

public abstract class AbstractWinEmuDFUProbe extends
		AbstractWinCommonDFUHidProbe {
    /**
     * Matches devices whose service is dfu or winusb, unlike the parent's hid or winusb query.
     */
    private static final String WMIC_SCRIPT = "wmic path Win32_PnpEntity where (service like \"%%dfu%%\" or service like \"%%winusb%%\") get pnpdeviceid" + //$NON-NLS-1$
            ((Utils.isWindows10()) ? ",present" : ""); //$NON-NLS-1$ //$NON-NLS-2$
    private static final String CSCRIPT_FORMAT = "cscript //E:vbscript //NoLogo \"%1$s\""; //$NON-NLS-1$

    private static final String DFUAPP = "dfuApp"; //$NON-NLS-1$
    private static final String DFULOG = ".log";
    /**
     * Argument order is tool, image file, settle time, log file. For example, tool
     * C:\t\dfuApp.exe, image a.enc and settle 500 give ' C:\t\dfuApp.exe /f "a.enc" /tl 500 /l
     * "<log>"', with a leading space and only the image and log paths quoted.
     */
    private static final String DFUCMD_FORMAT = " %1$s /f \"%2$s\" /tl %3$s /l \"%4$s\"";
    private static final String DFU_SCRIPT = (Utils.isWindows10()) ? "dfu_win10.vbs"
            : "dfu.vbs"; //$NON-NLS-1$

    protected String getDFUScript() {
        return DFU_SCRIPT;
    }

    /**
     * When no log file could be created, the relative name dfuApp.log is passed instead of an
     * absolute path.
     */
    @Override
    protected String buildDfuCommand(String dfuUtil, final VidPid vidpid,
            final String path, final File logFile) {
        // log is actually a filename
        return String.format(DFUCMD_FORMAT, dfuUtil, path,
                CRTDebugUtils.getDownloadSettleTime(),
                (logFile == null) ? DFUAPP + DFULOG : logFile.getAbsolutePath());
    }

    /**
     * Mirrors getVidPids but uses the DFU query and getDFUScript, so subclasses can swap the DFU
     * script separately from the HID one.
     */
    @Override
    protected VidPid[] getAllDfuVidPids(final VidPid dfu) {
        // If user has specified use of WMIC then return its result immediately...
        if(Activator.getDefault().getPreferenceStore().getBoolean("redlink_useWmic")) { //$NON-NLS-1$
            return extractVidPids(runScript(WMIC_SCRIPT), new VidPidWmicFactory());
        }

        File dfuScript = Activator.getDefault().getPluginDataFile(getDFUScript());
        if (dfuScript != null && dfuScript.exists()) {
            return extractVidPids(runScript(String.format(CSCRIPT_FORMAT, dfuScript)), new VidPidCscriptFactory());
        } else {
            Activator.getDefault().reportError("Unable to find script: " + getDFUScript()); //$NON-NLS-1$
            return new VidPid[0];			
        }
    }

    @Override
    protected String getDfuCommand() throws Exception {
        // Appends the platform executable extension to dfuApp before searching.
        File dfuUtil = Utils.findInDirs(DFUAPP + Utils.getExeExtension(), true);
        if (dfuUtil == null || !dfuUtil.exists()) {
            // Thrown as a checked Exception so the caller's boot attempt stops instead of running
            // a missing tool.
            throw new Exception(String.format("Internal: unable to find %s", //$NON-NLS-1$
                    DFUAPP));
        }
        return dfuUtil.getAbsolutePath();
    }

    @Override
    protected File getDFULogFile() {
        File result = null;

        try {
            // The prefix and suffix make names like dfuAppNNN.log in the system temp directory.
            // deleteOnExit removes the file when the JVM exits.
            result = File.createTempFile(DFUAPP, DFULOG);
            result.deleteOnExit();
        } catch (IOException e) {
            // Null on failure makes buildDfuCommand fall back to the default relative log name.
            result = null;
        }
        return result;
    }

}

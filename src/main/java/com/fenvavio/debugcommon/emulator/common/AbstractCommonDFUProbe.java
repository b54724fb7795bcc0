/*
 * Carries out the DFU boot steps with the dfu-util tool. It finds the executable in the search
 * directories and lists attached devices with the tool's list option. It parses the output lines
 * into VidPid objects and formats the boot command for one device. Subclasses still supply the
 * VID/PID sets, the image and the stub details.
 */
package com.fenvavio.debugcommon.emulator.common;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.emulator.common.vidpid.VidPid;
import com.fenvavio.debugcommon.emulator.common.vidpid.VidPidDfuUtil;
import com.fenvavio.debugcommon.emulator.common.vidpid.VidPidDfuUtilFactory;
import com.fenvavio.utils.general.Utils;

import java.io.File;

abstract public class AbstractCommonDFUProbe extends AbstractCommonBootableProbe {
	/**
	 * The name of the DFU executable to actually run
	 */
	private static final String DFU_UTIL = "dfu-util";

	/**
	 * Option to pass to the tool to read out the connected VID/PIDs
	 */
	private static final String DFU_UTIL_LIST_OPT = "-l";

	/**
	 * Options to pass to the tool to boot the image
	 * <li>first %1$04x is the vendorid
	 * <li>second %2$04x is the productid
	 * <li>third %3$s is the image file name
	 * <li>fourth %4$s is the configuration number
	 */
	private static final String DFU_UTIL_BOOT_OPT = "-d %1$04x:%2$04x -c %4$s -t 2048 -R -D %3$s";

	/// ######################################################################
	/// PROTECTED


	protected String buildDfuCommand(String dfuUtil, VidPid vidpid, String path, File logFile) {
		// The configuration is 0 unless the device came from the dfu-util parser and carries its
		// own. Example: VID 0x12, PID 0x3, image img.bin and cfg 0 give '<tool> -d 0012:0003 -c 0
		// -t 2048 -R -D img.bin'.
		String cfg = "0";
		if (vidpid instanceof VidPidDfuUtil)
			cfg = ((VidPidDfuUtil)vidpid).getCfg();
		String opt = String.format(DFU_UTIL_BOOT_OPT, vidpid.getVid(), vidpid.getPid(), path, cfg);
		return String.format("%s %s", dfuUtil, opt);
	}

	/**
	 * Get VID/PID's for all the known targets
	 * 
	 * @return Array of {@link VidPid} containing all the DFU VID/PIDs that
	 *         could mean the board needs booting
	 */
	protected VidPid[] getAllDfuVidPids(VidPid dfu) {
		// If the tool cannot be found or run, the failure is reported and an empty array is
		// returned, which makes requiresBoot false.
		VidPid[] vidpid = new VidPid[0];
		try {
			String dfuUtil = String.format("%s %s", getDfuCommand(), DFU_UTIL_LIST_OPT);
			vidpid = extractVidPids(runScript(dfuUtil), new VidPidDfuUtilFactory());
		} catch (Exception e) {
			Activator.getDefault().reportException(e);
		}
		return vidpid;
	}

	protected String getDfuCommand() throws Exception {
		// Searches for the executable name plus the platform extension; if it is absent, an
		// exception is thrown rather than null returned.
		File dfuUtil = Utils.findInDirs(DFU_UTIL + Utils.getExeExtension(), true);
		if (dfuUtil != null && dfuUtil.exists())
			return dfuUtil.getAbsolutePath();
		else
			throw new Exception(String.format("Internal: unable to find %s", DFU_UTIL));
	}

	/**
	 * Whether this driver has a unique persistent serial number
	 * @return true if so
	 */
	public boolean getUniquePersistentSerialNumber() {
		return false;
	}
}

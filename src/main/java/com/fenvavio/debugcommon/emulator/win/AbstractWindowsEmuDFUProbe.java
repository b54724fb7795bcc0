/*
 * Boots a USB debug probe on Windows by loading a ROM image into a device that sits in DFU mode.
 * VBScripts run through cscript report attached devices, and an external DFU command downloads the
 * image. bootProbe moves onto the SWT UI thread. bootProbeThread checks the image and that exactly
 * one DFU device is attached, then runWithProgress runs booter on a worker thread. booter polls
 * waitForBoot until the booted VID/PID appears and asks the user on each timeout. Subclasses fill
 * the protected fields in their constructors and supply getImageName. initialize must run before
 * getAdditionalParameter, which matches against stubBasename.
 */
package com.fenvavio.debugcommon.emulator.win;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.emulator.IEmuProbeHandler;
import com.fenvavio.debugcommon.emulator.common.VidPid;
import com.fenvavio.debugcommon.utils.CRTDebugUtils;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.RunCommand;
import com.fenvavio.utils.general.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

public abstract class AbstractWindowsEmuDFUProbe implements IEmuProbeHandler {

	private static final String DFU_SCRIPT = "dfu.vbs";
	private static final String DFUAPP = "dfuApp";
	private static final String DFULOG = ".log";
	/**
	 * The arguments are the application name, the ROM path, the settle time and the log path, so
	 * with a settle time of 5 this yields ` dfuApp /f "<rom path>" /tl 5 /l "<log path>"`.
	 */
	private static final String DFUCMD_FORMAT = " %1$s /f \"%2$s\" /tl %3$s /l \"%4$s\"";
	/**
	 * %04x gives four lowercase hex digits, so VID 0x1FC9 and PID 0x0009 read VID_1fc9&PID_0009;
	 * waitForBoot compares ignoring case, so uppercase script output still matches.
	 */
	private static final String VID_PID_FORMAT = "VID_%04x&PID_%04x";
	/**
	 * The pattern ignores case, allows leading spaces, captures the two hex fields and ignores
	 * anything after the PID digits.
	 */
	private static final Pattern VID_PID_PATTERN = Pattern
			.compile("(?i)\\s*VID_([0-9a-f]+)\\&PID_([0-9a-f]+).*");

	protected VidPid dfuVidPid;
	protected VidPid genericVidPid;
	protected String genericParameter = null;
	protected String genericStubMatch = null;
	protected String genericVidpidScript = null;
	protected String genericBootImage = null;
	protected String genericName = null;
	protected String internalVidpidScript = null;

	/**
	 * This is the sleep, in milliseconds, between script polls in waitForBoot.
	 */
	private static final int BRIEF_WAIT = 100;

	private String stubBasename;

	/*
	 * Invoked to do the actual booting - should *NOT* be in the UI thread
	 */
	private void booter(String dfucmd, File logFile, IProgressMonitor monitor)
			throws Exception {
		long start = System.currentTimeMillis();
		monitor.beginTask(String.format("Initializing %s", getName()),
				IProgressMonitor.UNKNOWN);
		// The download command is started before polling begins.
		new RunCommand().exec(dfucmd, dfucmd);
		try {
			// Each waitForBoot call polls for up to one settle period and returns false on timeout
			// or cancel. Cancel is checked first so that a cancelled run raises no dialog.
			while (!waitForBoot(monitor)) {
				if (monitor.isCanceled()) {
					throw new InterruptedException("Cancelled");
				}
				String emsg = String
						.format("Timeout waiting for %1$s to initialize.\n",
								getName());
				String newmessage = emsg
					+	"If this is the first use after installation, your drivers may not have finished loading,\n"
						+	"or, if you are running from a VM, you made need to force the VM to reconnect the device.\n"
						+	"\nContinue waiting?";
				// Answering yes starts another full settle period of polling.
				if (Reporter.showMessageBox(getName(), newmessage,
						1)) {
					continue;
				} else {
					if (Reporter.showMessageBox(getName(), emsg
							+ "\n\nShow log file?", 1)) {
						Program.launch(logFile.getAbsolutePath());
					}
					// Both this and the cancel exception are caught below and rethrown as a plain
					// Exception that names the probe.
					throw new InterruptedException(emsg);
				}
			}
			// The log is deleted only after a successful boot; on failure it remains so that the
			// user can open it.
			logFile.delete();
		} catch (InterruptedException e) {
			throw new Exception(String.format(
					"Timeout waiting for %2$s initialization: %1$s",
					e.getMessage(), getName()));
		} finally {
			monitor.done();
			// This runs in finally, so the elapsed time is logged on success, timeout and cancel.
			Reporter.log(String.format("Drivers loaded in %s milliseconds",
					System.currentTimeMillis() - start));
		}
	}

	public boolean bootProbe() throws Exception {
		// The one-element arrays let the anonymous Runnable hand its result and exception back out
		// of syncExec, because captured locals must be final.
		final boolean ret[] = new boolean[1];
		final Exception exs[] = new Exception[1];
		// Because we're using SWT, need to make sure this is run in UI thread.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				try {
					ret[0] = bootProbeThread();
				} catch (Exception e) {
					exs[0] = e;
				}
			}
		});
		// An exception from the UI thread is rethrown on the calling thread.
		if (exs[0] != null) {
			throw exs[0];
		}
		return ret[0];
	}

	/*
	 * Invoked to handle the UI for booting. Should be run in the UI thread.
	 */
	private boolean bootProbeThread() throws Exception {
		ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(
				Reporter.getShell());
		// The temp log path is given to the DFU command through /l and is shown to the user if
		// booting times out.
		File logFile = File.createTempFile(DFUAPP, DFULOG);
		try {
			File romFile = findFile(getImageName());
			if (romFile == null || !romFile.exists()) {
				throw new Exception(String.format(
						"Cannot find %2$s ROM image: %1$s", getImageName(),
						getName()));
			}
			int nDfus = getNumDfus();
			// Exactly one device must be attached. For example, with two devices the error reads
			// "found 2" with "Connect one ... at a time", and the method returns false rather than
			// throwing.
			if (nDfus != 1) {
				String mpf = "Connect one %1$s at a time.";
				if (nDfus == 0) {
					mpf = "Connect %1$s before continuing.";
				}
				Activator.getDefault().reportError(
						String.format("Unable to initialize %1$s (found %2$d). " + mpf,
								getName(), nDfus));

				return false;
			}
			String cmd = String.format(DFUCMD_FORMAT, DFUAPP, romFile.getAbsolutePath(),
					CRTDebugUtils.getDownloadSettleTime(), logFile.getAbsolutePath());
			runWithProgress(cmd, logFile, progressMonitorDialog);
		} finally {
			// The dialog is closed and the status line cleared even when a check or the download
			// throws.
			progressMonitorDialog.close();
			Reporter.statusMessage(null, false);
		}
		return true;
	}

	private File findFile(String name) {
		return Utils.findInDirs(name, false);
	}

	public String getAdditionalParameter() {
		// genericStubMatch is a regex tested against the basename given to initialize. Both
		// subclasses shown use ".*", which matches any basename; otherwise null is returned.
		if (stubBasename.matches(genericStubMatch)) {
			return genericParameter;
		}
		return null;
	}

	abstract String getImageName();

	public String getName() {
		return genericName;
	}

	private int getNumDfus() {
		int dfuCount = 0;
		File script = com.fenvavio.debugcommon.Activator.getDefault()
				.getPluginDataFile(DFU_SCRIPT);
		if (script != null && script.exists()) {
			// The script output arrives already split into comma-separated tokens, and each token
			// must be a VID/PID entry.
			String[] ouput = runScript(script);
			try {
				for (int j = 0; j < ouput.length; ++j) {
					Matcher m = VID_PID_PATTERN.matcher(ouput[j]);
					if (!m.matches()) {
						// A token that does not match ends the loop; the exception is logged below
						// and the count so far is returned.
						throw new Exception(String.format(
								"Unknown message while reading DFUs: %s",
								new Exception(ouput[j])));
					}
					// A zero DFU VID/PID counts every listed device. Otherwise the hex fields are
					// parsed and compared, so the token "VID_0471&PID_DF55" becomes 0x0471/0xDF55.
					if (dfuVidPid.equals(VidPid.ZERO)) {
						++dfuCount;
					} else {
						VidPid match = new VidPid(Integer.parseInt(m.group(1),
								16), Integer.parseInt(m.group(2), 16));
						if (dfuVidPid.equals(match)) {
							++dfuCount;
						}
					}
				}
			} catch (Exception e) {
				Activator.getDefault().log("Unknown message while reading DFUs:", e);
			}
		}
		return dfuCount;
	}

	public String getStubExeName() {
		return stubBasename;
	}

	private String[] getVidPids() {
		String[] output = new String[0];
		// An explicit external script path wins over the plugin's bundled script; if the chosen
		// file is missing, an empty array is returned.
		File chosenScript = genericVidpidScript == null ? com.fenvavio.debugcommon.Activator
				.getDefault().getPluginDataFile(internalVidpidScript)
				: new File(genericVidpidScript);
		if (chosenScript != null && chosenScript.exists()) {
			output = runScript(chosenScript);
		}
		return output;
	}

	public void initialize(String basename) {
		stubBasename = basename;
	}

	protected boolean enabled = true;

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isSuitableFor(String platform, String company, String partNumber) {
		return true;
	}

	public boolean requiresBoot() {
		boolean ret = false;
		try {
			// A boot is needed whenever at least one DFU device is listed, not only exactly one.
			if (getNumDfus() != 0) {
				ret = true;
			}
		} catch (Exception ignore) {
		}
		return ret;
	}

	/*
	 * Generic implementation. Output lines are split into parts on comma boundaries.
	 */
	private String[] runScript(File script) {
		// When the bootLogFile preference is non-empty, each command and its output are appended
		// to that file.
		String bootLogFile = com.fenvavio.debugcommon.Activator.getDefault()
				.getPreferenceStore().getString("bootLogFile");
		ArrayList<String> list = new ArrayList<String>();
		try {
			BufferedWriter f = null;
			if (bootLogFile != null && !bootLogFile.isEmpty()) {
				f = new BufferedWriter(new FileWriter(new File(bootLogFile),
						true));
			}
			if (script != null && script.exists()) {
				// //E:vbscript forces the VBScript engine, and //NoLogo suppresses the cscript
				// banner so that only script output is parsed.
				String cmd = String.format("cscript //E:vbscript //NoLogo \"%1$s\"",
						script.getAbsolutePath());
				if (f != null) {
					f.write(String.format("%s\n", cmd));
				}
				Process p = Runtime.getRuntime().exec(cmd);
				BufferedReader input = new BufferedReader(
						new InputStreamReader(p.getInputStream()));
				String line;
				while ((line = input.readLine()) != null) {
					if (f != null) {
						f.write(line);
					}
					// Each line is trimmed, then split on commas, so
					// "VID_0471&PID_DF55,VID_1FC9&PID_0007" adds two entries.
					list.addAll(Arrays.asList(line.trim().split(",")));
				}
				input.close();
				if (f != null) {
					f.write("Done\n");
					f.close();
				}
			}
		} catch (Exception e) {
			// Any failure is logged and whatever tokens were collected are still returned.
			Activator.getDefault().log("Exception in runScript:", e);
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	private void runWithProgress(final String cmd, final File log,
			ProgressMonitorDialog progressMonitorDialog) throws Exception {
		// The dialog is opened first so that its shell exists for setting the title.
		progressMonitorDialog.open();
		progressMonitorDialog.getShell().setText(getName());
		// run(true, true, ...) runs booter off the UI thread and allows cancel. Its exceptions are
		// wrapped in InvocationTargetException, which the dialog's run rethrows here.
		progressMonitorDialog.run(true, true, new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
				try {
					booter(cmd, log, monitor);
				} catch (Exception e) {
					throw new InvocationTargetException(e);
				}
			}
		});
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public boolean supportsSwv() {
		return false;
	}

	/*
	 * Monitor progress and validate VID/PIDs
	 */
	private boolean waitForBoot(IProgressMonitor monitor)
			throws InterruptedException {
		boolean success = false;
		// The preference is in seconds, so 5 becomes 5000 ms; with 0, the loop exits after the
		// first poll.
		int settleDelay = Activator.getDefault().getPreferenceStore()
				.getInt("driver_settle") * 1000;
		String vidpid = genericVidPid.format(VID_PID_FORMAT);
		long startTime = System.currentTimeMillis();
		while (!success) {
			monitor.worked(1);
			if (monitor.isCanceled()) {
				break;
			}
			// The VID/PID script is rerun on every pass, and a line that equals the booted ID ends
			// the wait at once.
			for (String line : getVidPids()) {
				if (vidpid.equalsIgnoreCase(line)) {
					return true;
				}
			}
			Thread.sleep(BRIEF_WAIT);
			// Wait for extended settle time
			if (System.currentTimeMillis() - startTime > settleDelay) {
				break;
			}
		}
		// Reaching here means cancel or timeout, so the result is false.
		return success;
	}

	@Override
	public int optionSupported(String option) {
		return 0;
	}
	
}

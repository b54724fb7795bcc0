/*
 * Boots USB debug probes that first appear in DFU mode: it downloads a boot image to the probe,
 * then waits for the probe to reappear with a booted VID/PID. bootProbe checks that exactly one
 * matching DFU device is attached, finds the image and asks the subclass to build the DFU command.
 * It then runs booter inside an Eclipse Job that the calling thread joins. booter launches the
 * command and polls through waitForBoot; on a timeout the user can retry the wait or abort.
 * Subclasses supply the VID/PID sets, image name, DFU tool and stub parameters, and initialize
 * must run before stub or JTAG queries because it sets the stub basename and target discovery they
 * read.
 */
package com.fenvavio.debugcommon.emulator.common;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.emulator.TargetDiscovery;
import com.fenvavio.debugcommon.emulator.common.vidpid.IVidPidFactory;
import com.fenvavio.debugcommon.emulator.common.vidpid.VidPid;
import com.fenvavio.debugcommon.interfaces.IEmuFlashCallback;
import com.fenvavio.debugcommon.interfaces.IEmuProbeHandler;
import com.fenvavio.debugcommon.interfaces.IEmus;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;
import com.fenvavio.debugcommon.jtag.JtagDiscovery;
import com.fenvavio.debugcommon.utils.ConnectionDetails;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.GadgetGroup;
import com.fenvavio.utils.dialogs.GadgetText;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.RunCommand;
import com.fenvavio.utils.general.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;

/**
 * Abstract class for probes that require booting
 */
abstract public class AbstractCommonBootableProbe implements IEmuProbeHandler {
	
    /**
     * Gadget name for the flash speed field; getStubFlashOptionsUI creates the field under this
     * name and buildFlashCommandline looks it up by the same name.
     */
    private final static String	ID_SPEED			= "id_speed";
	/**
	 * Default pattern matches any stub basename, so getStubParameter returns the subclass
	 * parameters unless getStubMatch is overridden.
	 */
	public final static String	COMMON_STUB_MATCH	= ".*";

        /**
         * Set by calling an overridable method during construction, so a subclass override runs
         * before the subclass's own field initializers and must not depend on them.
         */
        private boolean enabled = getInitalEnabledState();

        /**
         * Time in ms between polls of the vid/pids when waiting for it to appear on the bus
         */
        private final static int BRIEF_WAIT = 100;

        /**
         * The base name of the stub we want to run.
         */
        private String stubBasename;

        /**
         * Set by initialize; getJtagDiscovery passes it on when it creates the JTAG discovery.
         */
        protected TargetDiscovery       fTargetDiscovery;
        /**
         * Created lazily by getJtagDiscovery and then reused for this probe.
         */
        protected JtagDiscovery         fJtagDiscovery;

	/// ######################################################################
	/// PRIVATE

	/**
	 * Run the program with the specified commandline
	 * 
	 * @param cmd
	 *            The commandline to exec
	 * @param monitor
	 *            The progress monitor to use for feedback
	 * @param parentMonitor
	 *            The monitor of the caller, checked for cancellation
	 * @throws Exception
	 *             If anything goes wrong
	 */
	private void booter(String cmd, File dfuFile, File logFile, IProgressMonitor monitor, IProgressMonitor parentMonitor) throws Exception {
		// Start time for the elapsed-time line that the finally block logs, on success and failure
		// alike.
		long bootStart = System.currentTimeMillis();
		String initMsg = String.format("Initializing %s with %s", getName(), dfuFile.getName());
		monitor.beginTask(initMsg, IProgressMonitor.UNKNOWN);
		Reporter.statusMessage(initMsg, false);

		RunCommand run = new RunCommand();
		// Keeps the command output, which is shown to the user only when no log file is given and
		// the user aborts after a timeout.
		String output = run.run(cmd, 5000);

		try {
			String msg;
			// Each pass waits up to the driver settle time. On a timeout the user is asked whether
			// to abort, and answering no starts another wait, so the loop ends only on boot,
			// cancellation or abort.
			do {
				boolean finished = waitForBoot(monitor, parentMonitor);
				// Cancellation from either monitor returns quietly, without the abort prompt or
				// the exception.
				if (finished || monitor.isCanceled() || parentMonitor.isCanceled())
					return;
				msg = String.format("Timeout waiting for %1$s to initialize (%2$d).\n", getName(), run.getExitCode());
                                }
			while (!Reporter.showMessageBox(getName(), msg 
					+ "If this is the first use after installation, your drivers may not have finished loading,\n"
			                + "or, if you are running from a VM, you made need to force the VM to reconnect the device.\n"
					+ "\nAbort?", 1));

            // After an abort, the log file is offered first; the captured command output is
            // offered only when there is no log file.
            if (logFile != null) {
            	if (Reporter.showMessageBox(getName(), msg + "\n\nShow boot log?", 1)) {
                    Program.launch(logFile.getAbsolutePath());
                }
            } else {
            	if (output != null) {
            		if (Reporter.showMessageBox(getName(), msg + "\n\nShow boot log?", 1)) {
            			IStatus status = new Status(IStatus.ERROR, Activator.getDefault().getPluginID(), output);
    					Reporter.errorDialog(getName(), getName(), status);
            		}
            	}
            }

			// Carries the abort message out of booter; runWithProgress catches it and returns the
			// message, which makes bootProbeThread report the boot as failed.
			throw new InterruptedException(msg);
		} finally {
			// Runs on every exit path, so the progress task is always ended.
			monitor.done();
			Reporter.log(String.format("Drivers loaded in %s milliseconds", (System.currentTimeMillis() - bootStart)));
		}
	}

	/// ######################################################################
	/// INTERFACE IEmuProbeHandler

	/**
	 * Boot the probe
	 * 
	 * @param monitor
	 *            A progress monitor to show activity
	 * @throws Exception
	 *             Thrown if anything goes wrong
	 * @return boolean True if we booted.
	 */
	public boolean bootProbe(IProgressMonitor monitor) throws Exception {
		// One-element holders keep the result and any failure; the call runs on this thread and
		// any exception is rethrown unchanged.
		final boolean[] result = new boolean[1];
		final Exception[] exception = new Exception[1];

		try {
			result[0] = bootProbeThread(monitor);
		} catch (Exception e) {
			exception[0] = e;
		}

		if (exception[0] != null)
			throw exception[0];

		return result[0];
	}

	/**
	 * Boots the probe
	 * 
	 * @param monitor
	 *            A progress monitor to show activity
	 * @throws Exception
	 *             Thrown if anything goes wrong
	 * @return boolean True if we booted.
	 */
	private boolean bootProbeThread(IProgressMonitor monitor) throws Exception {
		try {
			// A probe that needs no booting counts as already booted.
			if (!shouldBeBooted())
				return true;

			if (monitor.isCanceled())
				return false;

			String img = getImageName();
			if (img == null)
				throw new Exception(String.format("No valid boot image found for %s", getName()));

			File dfuImage = findFile(img);
			if (dfuImage == null || !dfuImage.exists()) {
				throw new Exception(String.format("Cannot find %2$s ROM image: %1$s", img, getName()));
			}

			// Lists the attached DFU devices equal to the base VID/PID. Exactly one must be
			// present, because the command addresses a single VID:PID.
			VidPid[] dfus = getMyDfuVidPids(getDfuVidPid());
			if (dfus.length != 1) {
				String hint;
				if (dfus.length == 0) {
					hint = "\nConnect before continuing.";
				} else {
					hint = "\nConnect and boot one at a time.";
				}
				String name = getName();
				String probe = getProbeName();
				String message;
				// Example: with zero devices and a probe name equal to getName, the message reads
				// 'Unable to initialize N (found 0). ' plus the connect hint; a different probe
				// name P adds the pluralised name, as in 'found 2 Ps'.
				if (name.equals(probe)) {
					message = String.format("Unable to initialize %1$s (found %2$d). " + hint, name, dfus.length);
                                        }
				else {
					message = String.format("Unable to initialize %1$s (found %2$d %3$ss). " + hint, name, dfus.length, probe);
				}
				Activator.getDefault().reportError(message);
				return false;
			}

			// The log file, if any, goes to both the command builder and booter, and is deleted
			// after the boot run.
			File logFile = getDFULogFile();
			String cmd = buildDfuCommand(getDfuCommand(), dfus[0], dfuImage.getAbsolutePath(), logFile);

			String error = runWithProgress(cmd, dfuImage, logFile, monitor);

			if (logFile != null) {
				logFile.delete();
			}
			if (error != null)
				return false;
		} finally {
			// Clears the status line set by booter, even when an exception leaves the method.
			Reporter.statusMessage(null, false);
		}
		return true;
	}

	/**
	 * Build command to run for the underlying DFU driver
	 * 
	 * @param dfuUtil The base name of the DFU utility
	 * @param vidpid The VID+PID to use
	 * @param path The image to use
	 * @param logFile The log file to use (if null, logfile should not be used)
	 * @return command command string
	 */
	abstract protected String buildDfuCommand(String dfuUtil, VidPid vidpid, String path, File logFile);
		
	/**
	 * Get the name of the log file that DFU should write to
	 * @return file object or null if none
	 */
	protected File getDFULogFile() {
		return null;
	}

	/**
	 * Extract the VID/PIDs from the input (may be one or more lines)
	 *
	 * @param vidpidFactory
	 */
	protected VidPid[] extractVidPids(String[] strings, IVidPidFactory vidpidFactory) {
		// Each input line is passed to the factory, and lines for which it returns null are
		// skipped, so the result keeps input order and may be empty.
		ArrayList<VidPid> vp = new ArrayList<VidPid>();
		for (String string : strings) {
			VidPid vidpid = vidpidFactory.create(string);
			if (vidpid != null)
				vp.add(vidpid);
		}
		return vp.toArray(new VidPid[vp.size()]);
	}

	/**
	 * Searches with false as the second argument; getDfuCommand calls the same search with true.
	 */
	private File findFile(String filename) {
		return Utils.findInDirs(filename, false);
	}

	/**
	 * Get the stub preferred parameters for booted drivers
	 * 
	 * @param connectionType
	 * @param wireType 
	 * @return stub Parameters if it is the preferred method
	 */
	public String getStubParameter(IJtagDiscovery.ConnectionType connectionType, IJtagDiscovery.WireType wireType) {
		// Requires initialize to have run, since a null basename makes matches throw
		// NullPointerException. With the default pattern .* any basename matches and the subclass
		// parameters are returned; with a non-matching pattern the result is null.
		if (stubBasename.matches(getStubMatch()))
			return getParameter(connectionType, wireType);
		return null;

	}

	/**
	 * Get all possible DFU VID/PIDs
	 * 
	 * @param dfu
	 *            One base DFU VID+PID
	 * @return array of VID+PID
	 */
	abstract protected VidPid[] getAllDfuVidPids(VidPid dfu);

	/**
	 * Get VID/PID for the target booted defined by imagename defined
	 * in {@link #getImageName()}. The expectation is that the booted
	 * emulator is finished booting when any of these are seen.
	 * 
	 * @return The VID+PIDs to watch for
	 */
	abstract protected VidPid[] getBootedVidPid();

	/**
	 * Get name of image shown on connected image
	 * 
	 * @return Name of boot image
	 */
	abstract protected String getBootPicture();

	/**
	 * Get the name of the DFU command to use based on the OS
	 * 
	 * @return The command to use
	 * @throws Exception if unable to find dfu-util or style
	 */
	abstract protected String getDfuCommand() throws Exception;

	/**
	 * Get the base VID/PID of the target when in DFU mode
	 * 
	 * @return A single VID+PID to watch for
	 */
	abstract protected VidPid getDfuVidPid();

	/**
	 * Get inital enabled state of the probe. If it is unknown then
	 * return true.
	 * 
	 * @return true if enabled, false if disabled
	 */
	protected boolean getInitalEnabledState() {
		return true;
	}

	/**
	 * Get the name of the image we should boot with
	 * 
	 * @return name of image to boot or null if none
	 */
	abstract protected String getImageName();

	/**
	 * Given an initial VID/PID, get ALL the VID/PIDs available
	 * 
	 * @param dfu
	 *            One base DFU VID/PID
	 * @return Array of {@link VidPid} containing all the VID/PIDs
	 */
	private VidPid[] getMyDfuVidPids(VidPid dfu) {
		// Keeps only entries equal to the base VID/PID, so the array length counts how many such
		// devices are attached.
		ArrayList<VidPid> vp = new ArrayList<VidPid>();
		for (VidPid attached : getAllDfuVidPids(dfu)) {
			if (dfu.equals(attached))
				vp.add(attached);
		}

		return vp.toArray(new VidPid[vp.size()]);
	}

	/**
	 * Get name this driver uses
	 * 
	 * @return name
	 */
	abstract public String getName();

	/**
	 * Get name of the electrical probe (the thing that actually touches the wires and talks to the chip).
	 * This is here to allow the GUI code to show probe names as a different name to the driver stub.
	 * @return name of the probe.
	 */
	public String getProbeName() {
		return getName();
	}

	/**
	 * Get number of DFUs available
	 * 
	 * @return Number of DFUs, 0 if none
	 */
	private int getNumDfus() {
		// Runs a full device listing through getAllDfuVidPids on every call.
		return getMyDfuVidPids(getDfuVidPid()).length;
	}

	/**
	 * Get the parameters to pass to the stub
	 * 
	 * @param connectionType
	 * @return The stub parameter string
	 */
	abstract protected String getParameter(IJtagDiscovery.ConnectionType connectionType, IJtagDiscovery.WireType wireType);

	/**
	 * Get the name of the stub executable to use to talk with the driver
	 * 
	 * @return The name of the stub executable
	 */
	public String getStubExeName() {
		return stubBasename;
	}

	/**
	 * Get the pattern that needs to match if the preferred stub parameters are used. A STUB regular expression.
	 * 
	 * @return regular expression string.
	 */
	public String getStubMatch() {
		return COMMON_STUB_MATCH;
	}

	/**
	 * Get VID/PIDs for the target defined by imagename defined in
	 * {@link #getImageName()}
	 * 
	 * @return Array of {@link VidPid} containing all the VID/PIDs that could
	 *         mean the board is booted
	 */
	abstract protected VidPid[] getVidPids();

	/**
	 * Initialize bootable probe with target programmer and stub basename.
	 * @param targetDiscovery
	 * @param stubBasename
	 */
	public void initialize(TargetDiscovery targetDiscovery, String stubBasename) {
		// Must be called before getStubParameter, getStubExeName or getJtagDiscovery can give
		// useful results.
		this.fTargetDiscovery = targetDiscovery;
		this.stubBasename = stubBasename;
	}

	protected TargetDiscovery getTargetDiscovery() {
		return fTargetDiscovery;
	}

	/**
	 * Is the driver enabled
	 * 
	 * @return true if yes
	 */
	public boolean isEnabled() {
		return this.enabled;
        }

	/**
	 * If this probe is suitable for the given information
	 *
	 * @param proc
	 *            The processor used
	 * @param vendor
	 *            The vendor used
	 * @param part
	 *            The part used
	 * @return true if OK, otherwise false
	 */
	public boolean isSuitableFor(String proc, String vendor, String part) {
		return true;
	}

	/**
	 * Does driver need booting
	 * 
	 * @return true if yes
	 */
	public boolean requiresBoot() {
		boolean status;

		try {
			// True when at least one matching DFU device is attached; any failure while listing
			// counts as no boot needed.
			status = (getNumDfus() != 0);
		} catch (Exception e) {
			status = false;
		}

		return status;
	}


	/**
	 * Run the specified commmand with parameters and save lines
	 *
	 * @param script
	 *            The commandline to execute
	 * @return list of lines generated by the command
	 */
	protected String[] runScript(String script) {
		Activator.getDefault().trace("Running: " + script);

	    ArrayList<String> lines = new ArrayList<String>();

	    BufferedReader input =  null;
	    Process p = null;
	    try {
			// Only standard output is read, line by line, until the process closes it. On a
			// failure the error is reported and logged, and the lines read so far are still
			// returned.
			p = Runtime.getRuntime().exec(script);
			input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = input.readLine()) != null) {
				lines.add(line);
			}
	    }
		catch (Exception e)
		{
			Activator.getDefault().reportError(e.getMessage());
			Activator.getDefault().trace(e.getMessage());
			Activator.getDefault().log(e);
		}
		finally {
            // Errors while closing are ignored, so they cannot replace the lines already
            // collected. The process is ended as well, whether or not its output was read to the
            // end.
            try {
	            if (input != null)
	            	input.close();
            } catch (IOException e) {
                // Do nothing
            }
            if (p != null)
            	p.destroy();
		}

		return lines.toArray(new String[lines.size()]);
	}

	private String runWithProgress(final String cmd, final File dfuFile, final File logFile, final IProgressMonitor parentMonitor) throws Exception {
		// Holds the message of any exception from booter and carries it out of the job, because
		// the job itself always reports OK.
		final String[] error = new String[1];
		Job job = new Job(getName()) {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try
				{
					booter(cmd, dfuFile, logFile, monitor, parentMonitor);
				}
				catch (Exception e)
				{
					error[0] = e.getMessage();		// Communicate back
				}
				return Status.OK_STATUS;
			}

			@Override
			public boolean belongsTo(Object family) {
				// Claims membership in the discover.job.family family, so job-manager operations
				// on that family also cover this boot job.
				if (family == "discover.job.family")
					return true;
				return false;
			}
		};

		// Runs as a user job rather than a system job, so its progress is shown in the UI.
		job.setUser(true);
		job.setSystem(false);
		job.schedule();
		// Blocks the caller until booter finishes, so bootProbeThread continues only after the
		// boot, cancellation or abort.
		job.join();

		return error[0]; // Return the error, if any
	}

	/**
	 * Set a boolean flag for the emulator to describe whether it is enabled.
	 * @param enabled
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setOption(String option) {
	}

	public boolean supportsSwv() {
	    return false;
	}

	/**
	 * Check if driver has booted yet
	 *
	 * @param monitor
	 *            A progress monitor to show we're doing something
	 * @param parentMonitor
	 *            The monitor of the caller, checked for cancellation
	 * @return True if we're complete, otherwise false
	 */
	private boolean waitForBoot(IProgressMonitor monitor, IProgressMonitor parentMonitor) throws InterruptedException {

		boolean finished = false;
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        // Needs to be converted to milliseconds
        final int driverSettleMillis = store.getInt("driver_settle") * 1000;
        long start = System.currentTimeMillis();

        do {
			monitor.worked(1);

			if (monitor.isCanceled() || parentMonitor.isCanceled()) {
                break;
			}

			// Both sets are read again on each pass, so a device that reappears between polls is
			// found at the next poll.
			VidPid[] vidpids = getVidPids();
			VidPid[] bootedVidPid = getBootedVidPid();

			// Look for boot vid/pid
			for (int b = 0; b < bootedVidPid.length; b++) {
				for (int v = 0; v < vidpids.length; v++) {
					// Any booted VID/PID found among the current ones ends the wait with true.
					if (bootedVidPid[b].equals(vidpids[v])) {
						finished = true;
                        return finished;
					}
				}
			}

			// Yield so we don't active poll
			Thread.sleep(BRIEF_WAIT);

            // The booted device hasn't shown up within the driver settle time, so give up waiting
			long time = System.currentTimeMillis() - start;
			// Checked after the sleep, so even a zero settle time allows one full poll and pause
			// before the wait returns false.
			if (time > driverSettleMillis)
                return finished;
		} while (!finished);

		return finished;
	}

	public String[] getStubDebugOptions() {
		return CommonEmuOptions.getStubOptions();
	}

	/**
	 * Does this probe require booting?
	 */
	public boolean shouldBeBooted() {
		return true;
	}

	public GadgetData[] getStubFlashOptionsUI(GadgetData[] gadgetData,
			IEmuFlashCallback callback) {
		// Appends a group holding a speed text field prefilled with 250, then a closing group,
		// after the caller's gadgets.
		GadgetData[] newData = {
                new GadgetGroup(String.format("%s Options", getName())),
                new GadgetText(ID_SPEED, SWT.BORDER,
                                "Speed", "Enter SWD/JTAG wire speed. Leave blank for default", "250"),
                new GadgetGroup() };
		return GadgetData.mergeGadgets(new GadgetData[][]{gadgetData, newData});
	}

	public String buildFlashCommandline(String commandLine,
			GadgetData[] gadgetData, IEmuFlashCallback callback) {
		String val;
		// Example: a speed value of 1000 appends ' -s1000 ' to the command line; a missing field,
		// or a null or empty value, leaves the command line unchanged.
		GadgetData speed = GadgetData.findName(ID_SPEED, gadgetData);
		if (speed != null)
			if ((val = speed.getValue()) != null && !val.isEmpty())
				commandLine = commandLine.concat(String.format(" -s%s ", speed.getValue()));
		return commandLine;
	}

	public IEmus[] discoverEmulators(IProgressMonitor monitor) {
		return null;
	}

	public IStatus connect(ConnectionDetails connectionDetails) {
		return Status.OK_STATUS;
	}

	public void close() {
	}

	public IJtagDiscovery getJtagDiscovery() {
		// Created on first use from the target discovery set by initialize; later calls return the
		// same object.
		if (fJtagDiscovery == null) {
			fJtagDiscovery = new JtagDiscovery(getTargetDiscovery());
		}
		return fJtagDiscovery;
	}

	public static final String SCAN = "-scan ";
	public final static char QUOTE = '"';

	protected String getJtagConfigOption() {
		// Example: a config file at /work/jtag.cfg gives -scan "/work/jtag.cfg", with the path
		// quoted so spaces stay inside one argument; without a config file the result is null.
		File configFile = getJtagDiscovery().getConfigFile();
		if (configFile != null) {
			StringBuilder sb = new StringBuilder();
			String configFilename = configFile.getAbsolutePath();
			sb.append(SCAN);
			sb.append(QUOTE);
			sb.append(configFilename);
			sb.append(QUOTE);
			return sb.toString();
		}
		return null;
	}

	public String getDebugInterfaceOption(String debugInterface) {
		if (debugInterface == null)
			return null;
		// Example: SWD gives -wire=SWD, and a null interface gives null.
		return String.format("-wire=%s", debugInterface);
	}
};

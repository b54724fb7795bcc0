/*
 * Provides the base for Linux probe handlers that must be booted by downloading a ROM image with
 * dfu-util. Subclasses call the protected setters for the name, the DFU VID/PID, the booted
 * VID/PID and the stub parameter, and they supply getImageName. requiresBoot counts the devices
 * listed by "dfu-util -l" that match the DFU VID/PID. bootProbe runs on the UI thread: it demands
 * exactly one match, runs dfu-util (with the optional sudo prefix) under a progress dialog, then
 * polls lsusb until the booted VID/PID shows up. If it does not appear within "driver_settle"
 * seconds, the user is asked whether to keep waiting.
 */
package com.fenvavio.debugcommon.emulator.linux;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.emulator.IEmuProbeHandler;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.RunCommand;
import com.fenvavio.utils.general.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

public abstract class AbstractLinuxEmuDFUProbe implements IEmuProbeHandler {
	
	private static final String DFU_UTILS = "dfu-util"; //$NON-NLS-1$
	private static final String DFU_UTILS_LIST_OPT = "-l"; //$NON-NLS-1$
	/**
	 * The VID and PID fill four-digit hex fields, so vid 0x1234 and pid 0xab give "-d 1234:00ab",
	 * and the third argument is the image path for -D.
	 */
	private static final String DFU_UTILS_BOOT_OPT = "-d %1$04x:%2$04x -c 0 -t 2048 -R -D %3$s"; //$NON-NLS-1$
				
	/**
	 * Equality is by both VID and PID, and both are parsed from hex text or taken as ints.
	 */
	class VidPid {
		int vid;
		int pid;
		int getVid() {
			return vid;
		}
		int getPid() {
			return pid;
		}
		
		/**
		 * This overload takes a VidPid, so it serves the direct calls here but not Object-based
		 * equality.
		 */
		boolean equals(VidPid b) {
			if (vid == b.vid && pid == b.pid) {
				return true;
			} else {
				return false;
			}
		}
		/**
		 * The strings are hex-digit groups from the regexes, so "00ab" gives 171. A group too long
		 * for an int throws NumberFormatException.
		 */
		VidPid(String vid, String pid) {
			super();
			this.vid = Integer.parseInt(vid, 16);
			this.pid = Integer.parseInt(pid, 16);
		}
		VidPid(int vid, int pid) {
			super();
			this.vid = vid;
			this.pid = pid;
		}
		public String toString() {
			return String.format("[0x%x:0x%x]", vid, pid); //$NON-NLS-1$
		}
	}

	/**
	 * The first pattern finds "[0x1234:0x00ab]" in dfu-util list lines, and the second finds "ID
	 * 1234:00ab" in lsusb lines. Both ignore case, and group 1 is the VID and group 2 the PID.
	 */
	private static final Pattern DFU_VID_PID_PATTERN = Pattern.compile("(?i).*\\[0x([0-9a-f]+)\\:0x([0-9a-f]+)\\].*"); //$NON-NLS-1$
	private static final Pattern LSUSB_VID_PID_PATTERN = Pattern.compile("(?i).*ID\\s([0-9a-f]+)\\:([0-9a-f]+).*"); //$NON-NLS-1$
	private static final String LSUSB = "lsusb"; //$NON-NLS-1$

	/**
	 * Both must be set through the setters before requiresBoot or bootProbe runs. In requiresBoot,
	 * the exception a null dfuVidPid causes is caught and the method returns false.
	 */
	private VidPid bootedVidPid;
	private VidPid dfuVidPid;
	
	private String genericParameter = null;
	private String genericStubMatch = null;
	private String genericBootImage = null;
	private String genericName = null;
	
	private String stubBasename;

	/**
	 * Milliseconds to sleep between lsusb polls.
	 */
	private static final int BRIEF_WAIT = 100;		// Time to wait between checks
	protected boolean enabled = true;
	
	@Override
	public boolean bootProbe() throws Exception {
		// One-element arrays let the anonymous Runnable pass back its result and any exception,
		// since captured locals must be final.
		final boolean [] result = new boolean[1];
		final Exception [] exception = new Exception[1];
		
		// The boot runs on the UI thread.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					result[0] = bootProbeThread();
				} catch (Exception e) {
					exception[0] = e;
				}
			}
		});
		
		if(exception[0] != null)
		{
			// An exception from the UI thread is rethrown on the calling thread.
			throw exception[0];
		}
		
		return result[0];
	}
	
	@Override
	public void initialize(String stubBasename)
	{
		this.stubBasename = stubBasename;
	}
	
	@Override
	public String getStubExeName()
	{
		return stubBasename;
	}
	
	private String getDfuUtil() throws Exception
	{
		// The dfu-util executable is searched for with Utils.findInDirs, and the method throws if
		// it is not found.
		File dfuUtil = Utils.findInDirs(DFU_UTILS, true);
		if (dfuUtil != null && dfuUtil.exists()) {
			return dfuUtil.getAbsolutePath();
		} else {
			throw new Exception (String.format("Internal: unable to find %s", DFU_UTILS)); //$NON-NLS-1$
		}
	}
	
	private boolean bootProbeThread() throws Exception
	{
		// The dialog is created before the try, so the finally closes it on every path, including
		// the early false return.
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(Reporter.getShell());
		
		try
		{
			String img = getImageName();
			if(img == null)
			{
				throw new Exception(String.format("Internal: null boot image for %s", getName())); //$NON-NLS-1$
			}
			File dfuImage = findFile(img);
			if (dfuImage == null || !dfuImage.exists()) {
				throw new Exception (String.format("Cannot find %2$s ROM image: %1$s", img, getName())); //$NON-NLS-1$
			}

			VidPid [] dfus = getMyDfuVidPids(dfuVidPid);
			// Exactly one matching device is needed. With two connected, the report reads "Unable
			// to initialize X (found 2). Connect one X at a time."
			if (dfus.length != 1) {
				String hint = "Connect one %1$s at a time."; //$NON-NLS-1$
				if (dfus.length == 0) {
					hint = "Connect %1$s before continuing."; //$NON-NLS-1$
				}
				Activator.getDefault().reportError(String.format("Unable to initialize %1$s (found %2$d). " + hint, getName(), dfus.length));  //$NON-NLS-1$
				return false;
			}
			
			String opt = String.format(DFU_UTILS_BOOT_OPT, dfus[0].getVid(), dfus[0].getPid(), dfuImage.getAbsolutePath());
			String cmd = String.format("%s %s", getDfuUtil(), opt); //$NON-NLS-1$
			
			IPreferenceStore store = Activator.getDefault().getPreferenceStore();
			// The value is trimmed, so a blank sudo setting counts as empty and adds no prefix.
			String sudo = store.getString("linux_sudo_app").trim(); //$NON-NLS-1$
			if (!sudo.isEmpty()) {
				cmd = String.format("%s %s", sudo, cmd); //$NON-NLS-1$
			}
			runWithProgress(cmd, null, dialog);
			
		} finally {
			dialog.close();
	        Reporter.statusMessage(null, false);
		}
		return true;
	}
	
	private File findFile(String filename) {
		return Utils.findInDirs(filename, false);
	}

	@Override
	public String getAdditionalParameter()
	{
		// matches() needs the whole stub name to fit the regex, so both initialize and
		// setStubMatch must have been called first.
		if (stubBasename.matches(genericStubMatch)) {
			return genericParameter;
		}
		return null;
	}
	
	abstract String getImageName();
	
	@Override
	public String getName()
	{
		return genericName;
	}
	
	/* Utilities */
	
	private int getNumDfus() {
		return getMyDfuVidPids(dfuVidPid).length;
	}
	
	/**
	 * Duplicates are kept, so two identical devices give a count of 2.
	 */
	private VidPid [] getMyDfuVidPids (VidPid dfu) {
		ArrayList<VidPid> vp = new ArrayList<VidPid>();
		VidPid[] dfus = getAllDfuVidPids();
		for (int i=0; i<dfus.length; i++) {
			if (dfu.equals(dfus[i])) {
				vp.add(dfus[i]);
			}
		}
		return vp.toArray(new VidPid[vp.size()]);
	}

	private VidPid [] getVidPids() {
		return extractVidPids (runScript(LSUSB), LSUSB_VID_PID_PATTERN);
	}
	/**
	 * On failure the exception is reported and an empty array is returned, which requiresBoot
	 * reads as no device.
	 */
	private VidPid [] getAllDfuVidPids() 
	{
		VidPid [] vidpid = new VidPid[0];
		try {
			String dfuUtil = String.format("%s %s", getDfuUtil(), DFU_UTILS_LIST_OPT); //$NON-NLS-1$
			vidpid = extractVidPids(runScript(dfuUtil), DFU_VID_PID_PATTERN);
		} catch (Exception e){
			Activator.getDefault().reportException(e);
		}
		return vidpid;
	}

	private VidPid [] extractVidPids (String [] strings, Pattern pattern) 
	{
		ArrayList<VidPid> vp = new ArrayList<VidPid>();
		for (int i=0; i<strings.length; i++) {
			Matcher m = pattern.matcher(strings[i]);
			if (m.matches()) {
				vp.add(new VidPid(m.group(1), m.group(2)));
			}
		}
		return vp.toArray(new VidPid[vp.size()]);
	}

	@Override
	public boolean requiresBoot()
	{
		try {
			// Boot is required whenever at least one device in DFU mode matches.
			if (getNumDfus() != 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	/*
	 * IO
	 */
	
	private String [] runScript(String script) {
		// Runtime.exec(String) splits the command on whitespace. Only standard output is read. On
		// an exception it is reported and the lines read so far are returned. The process is
		// destroyed once its output has been read.
		ArrayList<String> lines = new ArrayList<String>();
		Process p = null;
		try {
			p = Runtime.getRuntime().exec(script);
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = input.readLine()) != null) {
				lines.add (line);
			}
			input.close();
		} catch (Exception ex) {
			Activator.getDefault().reportException(ex);
		} finally {
			if (p != null) {
				p.destroy();
			}
		}
		return lines.toArray(new String[lines.size()]);
	}

	private void runWithProgress(final String cmd, final File logFile, ProgressMonitorDialog dialog) throws Exception 
	{
		// With fork true and cancelable true, booter runs off the UI thread with a Cancel button.
		// Its exceptions come back wrapped in InvocationTargetException, which dialog.run
		// rethrows.
		dialog.open();
		dialog.getShell().setText(getName());
		dialog.run(true, true, new IRunnableWithProgress() {
		    @Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
		    {
		    	try {
		    		booter(cmd, logFile, monitor);
		    	} catch (Exception e) {
		    		throw new InvocationTargetException(e);
		    	}
		    }
		});
	} 

	private void booter(String cmd, File logFile, IProgressMonitor monitor) throws Exception
	{
		long bootStart = System.currentTimeMillis();
		monitor.beginTask(String.format("Initializing %s", getName()), IProgressMonitor.UNKNOWN); //$NON-NLS-1$
		RunCommand run = new RunCommand();
		// The dfu-util output is kept so it can be shown as the boot log on timeout.
		String output = run.run(cmd);
		boolean finished = false;
		
		try {
			// Each waitForBoot round lasts up to "driver_settle" seconds. If the user chooses to
			// keep waiting, a fresh round starts. Otherwise, after the optional log display, an
			// InterruptedException ends the loop.
			while(!finished)
			{
				finished = waitForBoot(monitor);
				if(!finished) {
					if(monitor.isCanceled()) {
						throw new InterruptedException("Cancelled"); //$NON-NLS-1$
					}
					
					String msg = String.format("Timeout waiting for %1$s to initialize.\n", getName()); //$NON-NLS-1$
					if(Reporter.showMessageBox(getName(), msg +
							"If this is the first use after installation, your drivers may not have finished loading,\n" + //$NON-NLS-1$
							"or, if you are running from a VM, you made need to force the VM to reconnect the device.\n" + //$NON-NLS-1$
							"\nContinue waiting?", //$NON-NLS-1$
							1)) 
					{
						continue;
					}
					
					if(logFile != null)
					{
						if(Reporter.showMessageBox(getName(), msg + "\n\nShow boot log?", 1))    //$NON-NLS-1$
						{ //Show log
							Program.launch(logFile.getAbsolutePath());
						}
					} else {
						if (output != null) {
							if(Reporter.showMessageBox(getName(), msg + "\n\nShow boot log?", 1))    //$NON-NLS-1$
							{ //Show log
								IStatus status = new Status(IStatus.ERROR, Activator.getDefault().getPluginID(), output);
								Reporter.errorDialog(getName(), getName(), status);
							}
						}
					}
					
					throw new InterruptedException(msg); // Time up, cancelled or user cancelled
				}
			}
			
			// The log file is deleted only after a successful boot.
			if(logFile != null)
			{
				logFile.delete();
			}
		} catch (InterruptedException e) {
			// Both a cancel and a refused wait end up as a plain Exception whose message includes
			// the reason, such as "Cancelled".
			throw new Exception(String.format("Timeout waiting for %2$s initialization: %1$s", e.getMessage(), getName())); //$NON-NLS-1$
		} finally {
			monitor.done();
			// The elapsed time is logged on every exit, including failures.
			Reporter.log(String.format("Drivers loaded in %s milliseconds", (System.currentTimeMillis() - bootStart))); //$NON-NLS-1$
		}
	}

	private boolean waitForBoot(IProgressMonitor monitor) throws InterruptedException
	{
		boolean finished = false;
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// Seconds become milliseconds: the non-Windows default of 10 gives 10000 ms, about 100
		// polls of 100 ms plus the lsusb run time.
		int driverSettleMillis = store.getInt("driver_settle") * 1000; //$NON-NLS-1$

		long start = System.currentTimeMillis();
		while(!finished) {
			monitor.worked(1);
			// A cancel returns false, and booter then checks isCanceled to tell it apart from a
			// timeout.
			if(monitor.isCanceled()){
				break;
			}
			
			/* Check to see if other VID/PID now available.  Timeout on way out. */
			VidPid [] vidpids = getVidPids();
			for (int i=0; i<vidpids.length; i++) {
				// Boot succeeds once lsusb lists the booted VID/PID.
				if (bootedVidPid.equals(vidpids[i])) {
					finished = true;
					return finished;
				}
			}
			
			Thread.sleep (BRIEF_WAIT);
			// The timeout is checked after the sleep, so at least one poll happens even when
			// "driver_settle" is 0.
			long time = System.currentTimeMillis() - start;
			if(time > driverSettleMillis) {
				return finished;
			}
		}
		
		return finished;
	}
	
	@Override
	public boolean supportsSwv()
	{
		return false;
	}
	
	// Generic initializers

	protected void setBootImage(String genericBootImage) {
		this.genericBootImage = genericBootImage;
	}
	
	protected void setName(String genericName) {
		this.genericName = genericName;
	}

	/**
	 * The booted VID/PID is what waitForBoot looks for in lsusb output.
	 */
	protected void setBootedVIDPID(int VID, int PID) {
		this.bootedVidPid = new VidPid(VID, PID);
	}
	
	/**
	 * The DFU VID/PID selects the matching devices in the "dfu-util -l" output.
	 */
	protected void setDfuVIDPID(int VID, int PID) {
		this.dfuVidPid = new VidPid(VID, PID);
	}
	
	protected void setParameter(String genericParameter) {
		this.genericParameter = genericParameter;
	}
	
	/**
	 * The stub match is a regex tested against the whole stub base name by getAdditionalParameter.
	 */
	public void setStubMatch(String genericStubMatch) {
		this.genericStubMatch = genericStubMatch;
	}
	
	@Override
	public boolean isSuitableFor(String proc, String vendor, String part) {
		// Every processor, vendor and part is accepted here.
		return true;  // Override if matches particular parts
	}
	
	@Override
	public void setEnabled(boolean enable) {
		enabled = enable;
	}

}

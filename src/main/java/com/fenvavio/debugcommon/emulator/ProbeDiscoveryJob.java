/*
 * Background job that asks one launch configuration handler to discover its probes for a project,
 * collecting them into the job's list. Run the job first, then read the result through getProbes,
 * which applies the GDB non-stop preference to each probe that supports it. The job reports
 * DISCOVER_JOB_FAMILY, so job manager family operations such as join or cancel can address all
 * such jobs together.
 */
package com.fenvavio.debugcommon.emulator;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.interfaces.IDebugProbe;
import com.fenvavio.debugcommon.interfaces.ILaunchConfigHandler;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Job that discovers the probes of a launch configuration handler
 */
public class ProbeDiscoveryJob extends Job {
	private static final String JOB_NAME = "Probe discovering for ";

	private ILaunchConfigHandler handler;
	List<IDebugProbe> probes  = new ArrayList<IDebugProbe>();
	private IProject project;
	private ILaunchConfiguration launchConfig;
	private String emuDetails;
	private boolean selectFirst;
	
	public static final String DISCOVER_JOB_FAMILY = "discover.job.family";
	
	public static String getProgressName() {
		return "Target Discovery";
	}
	
	
	public ProbeDiscoveryJob(ILaunchConfigHandler handler, IProject project, ILaunchConfiguration launchConfig, String emuDetails , boolean selectFirst) {
		super(JOB_NAME + handler.getProbeName());
		this.handler = handler;
		this.project = project;
		this.launchConfig = launchConfig;
		this.emuDetails = emuDetails;
		this.selectFirst = selectFirst;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask(JOB_NAME + handler.getProbeName(), IProgressMonitor.UNKNOWN);
		try {
			// A disabled handler leaves the list empty and still ends with OK; a CoreException
			// from discovery ends the job with CANCEL_STATUS.
			if (handler.isEnabled()) {
				handler.probeDiscovery(project, launchConfig, emuDetails, selectFirst, monitor , probes);
			}
		} catch (CoreException e) {
			monitor.done();
			return Status.CANCEL_STATUS;
		}
		
		
		monitor.done();
		return Status.OK_STATUS;
	}

	@Override
	public boolean belongsTo(Object family) {
	    // Family matching compares references, so callers must pass the DISCOVER_JOB_FAMILY
	    // constant itself.
	    if (family == DISCOVER_JOB_FAMILY) {
	      return true;
	    }
	    return false;
	}


	public List<IDebugProbe> getProbes() {
		// The preference is read on every call, so probes get its current value rather than the
		// one at discovery time.
		boolean gdbNonStopDefault = Activator.getDefault().getPreferenceStore().getBoolean("debug.enable.nonstop");
		for (IDebugProbe probe : probes) {
			if (probe.hasNonStop()) {
				probe.setNonStop(gdbNonStopDefault);
			}
		}
		return probes;
	}
}

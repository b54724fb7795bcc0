/*
 * Runs probe booting as a background user job when the command fires. The active window's shell
 * and the command's name are captured on the calling thread and handed to BootProbeUtility, which
 * does the selection, booting and reporting.
 */
package com.fenvavio.debugcommon.emulator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class BootProbeHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		
        final Shell shell = HandlerUtil.getActiveWorkbenchWindow(event).getShell();
        try {
			// getName throws NotDefinedException for an undefined command, in which case nothing
			// is scheduled; otherwise the name becomes the title for the utility's messages.
			final String name = event.getCommand().getName();
			Job job = new Job("Booting probes"){

				@Override
				protected IStatus run(IProgressMonitor monitor) {
					monitor.beginTask("Booting probes...", IProgressMonitor.UNKNOWN);
					
					BootProbeUtility utility = new BootProbeUtility();
					utility.bootProbes(shell, name, monitor);
					monitor.done();
					return Status.OK_STATUS;
				}
				
			};
			
			job.setSystem(false);
			job.setUser(true);
	        job.schedule();

			
		} catch (NotDefinedException e) {
			//Do nothing
		}
 		

		
		
		
		
		return null;
	}

}

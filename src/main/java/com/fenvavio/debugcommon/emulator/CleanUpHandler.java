/*
 * Workbench command handler that, after the user confirms, asks every registered launch
 * configuration handler to kill its debug components, each kill running in its own background job.
 */
package com.fenvavio.debugcommon.emulator;

import com.fenvavio.debugcommon.interfaces.ILaunchConfigHandler;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class CleanUpHandler extends AbstractHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		Shell shell = HandlerUtil.getActiveWorkbenchWindow(event).getShell();
		
		final boolean result = MessageDialog.openConfirm(shell, "MCUXpresso IDE", "Are you sure you want to kill all active debug components?");
		
		// Declining the confirmation ends the command before any job is created.
		if (!result) return null;
		
		// One job per extension, each scheduled independently, so the kills may run concurrently
		// and execute returns without waiting for any of them.
		for (final ILaunchConfigHandler extension : NXPLaunchConfigUtils.getExtensions()) {
			Job job = new Job("Resetting debug components") {

				@Override
				protected IStatus run(IProgressMonitor monitor) {
					String message = NLS.bind("Resetting debug components for ''{0}''...", extension.getProbeName());
					monitor.beginTask(message, IProgressMonitor.UNKNOWN);
					extension.kill(monitor);
					monitor.done();
					return Status.OK_STATUS;
				}
			};
			
			job.setSystem(false);
			// A user job is shown in the progress UI; its task starts with UNKNOWN total work, so
			// the progress is indeterminate.
			job.setUser(true);
			job.schedule();
		}
		
		
		
		return null;
	}
}

/*
 * Runs a command like ExecCommand while reporting to a progress monitor: the run is one unit of the
 * caller's monitor, shown as a task of 100 units (or of unknown length). The output is read on a
 * thread of its own; when exec is called on the UI thread, that thread keeps dispatching UI events
 * until the command ends, so the workbench stays responsive.
 */
package com.fenvavio.utils.general;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.swt.widgets.Display;

@SuppressWarnings("deprecation")
public class ExecCommandWithProgress extends ExecCommand {

	private boolean unknownProgress;

	public ExecCommandWithProgress(IExecCommandInputHandler handler, boolean mergeErrors, String[] envp) {
		super(handler, mergeErrors, envp);
	}

	/**
	 * @param unknownProgress Whether the command reports no progress, so the task has no known length
	 */
	public void setUnknownProgress(boolean unknownProgress) {
		this.unknownProgress = unknownProgress;
	}

	/**
	 * Runs the command to its end (or until the handler stops it, which ends the process).
	 * @return The exit code
	 */
	@Override
	public int exec(final String commandLine, String title, IProgressMonitor monitor) throws Exception {
		final IProgressMonitor sub = new SubProgressMonitor(monitor, 1);
		sub.beginTask(title, unknownProgress ? IProgressMonitor.UNKNOWN : 100);
		final Process process = start(commandLine);
		final Exception[] failure = new Exception[1];
		Thread reader = new Thread(() -> {
			try {
				handler.processInput(commandLine, process.getInputStream(), sub);
			} catch (Exception e) {
				failure[0] = e;
			}
		}, title);
		reader.setDaemon(true);
		reader.start();
		try {
			Display display = Display.getCurrent();
			while (reader.isAlive()) {
				if (display == null) {
					reader.join();
				} else if (!display.readAndDispatch()) {
					reader.join(20);
				}
			}
			if (failure[0] != null) {
				throw failure[0];
			}
			return process.waitFor();
		} finally {
			process.destroy();
			sub.done();
		}
	}
}

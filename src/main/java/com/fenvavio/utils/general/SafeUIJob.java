/*
 * A piece of UI work that any thread may ask for: run() performs doUIBit on the UI thread and
 * returns its result once it has ended, so the caller can read what the UI part set right after.
 * Scheduled as a job, it does the same.
 */
package com.fenvavio.utils.general;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Shell;

public abstract class SafeUIJob extends Job {

	public SafeUIJob() {
		super("UI"); //$NON-NLS-1$
	}

	/**
	 * @param style The caller's kind of UI work; every kind runs the same way, on the UI thread
	 *            with the caller waiting
	 */
	public SafeUIJob(int style) {
		this();
	}

	/**
	 * The UI work; runs on the UI thread.
	 * @return A result code for the caller
	 */
	public abstract int doUIBit();

	/**
	 * @return The shell to parent dialogs on; to be called from doUIBit
	 */
	public Shell getShell() {
		return Reporter.getShell();
	}

	/**
	 * Runs doUIBit on the UI thread and waits for it.
	 * @return What doUIBit returned
	 */
	public int run() {
		AtomicInteger result = new AtomicInteger();
		Reporter.getDisplay().syncExec(() -> result.set(doUIBit()));
		return result.get();
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		run();
		return Status.OK_STATUS;
	}
}

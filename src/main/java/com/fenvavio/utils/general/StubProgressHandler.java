/*
 * Turns the progress lines of the debug stub (started with -g) into work on a progress monitor. A
 * progress line has the code P, a sub-type letter, a separator and a text holding the part done as
 * a percentage, for example "Pb: 40% programmed". The monitor is taken to count 100 units.
 */
package com.fenvavio.utils.general;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;

public class StubProgressHandler {

	private static final Pattern PROGRESS = Pattern.compile("P.:\\s*(\\d{1,3})%\\s*(.*)"); //$NON-NLS-1$

	private final IProgressMonitor monitor;
	/** Whether the text of a progress line is shown as the monitor's sub-task */
	private final boolean showText;
	/** Percentage reported so far */
	private int done;

	public StubProgressHandler(IProgressMonitor monitor, boolean showText) {
		this.monitor = monitor;
		this.showText = showText;
	}

	/**
	 * Reports a progress line to the monitor; other lines are left alone.
	 * @return true when the run is to stop: the stub waits for input ("S+"), which a flash run
	 *         never gives
	 */
	public boolean processMessage(String line) {
		String text = line.trim();
		Matcher m = PROGRESS.matcher(text);
		if (m.matches()) {
			int percent = Math.min(100, Integer.parseInt(m.group(1)));
			if (percent > done) {
				monitor.worked(percent - done);
				done = percent;
			}
			if (showText && !m.group(2).isEmpty()) {
				monitor.subTask(m.group(2));
			}
		}
		return text.startsWith("S+"); //$NON-NLS-1$
	}
}

/*
 * Receives the output of a command that ExecCommand runs.
 */
package com.fenvavio.utils.general;

import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IExecCommandInputHandler {

	/**
	 * Reads the command's output until it ends.
	 * @param cmd The command line that runs
	 * @param in Its output
	 * @param monitor The progress of the run (never null)
	 * @throws Exception to end the run; InterruptedException when it is to stop early
	 */
	void processInput(String cmd, InputStream in, IProgressMonitor monitor) throws Exception;
}

/*
 * Runs a command line (words split on blanks, double quotes keep a word together; a program given
 * by its bare name is looked up among the product's tools first) and returns what it printed.
 */
package com.fenvavio.utils.general;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

public class RunCommand {

	private boolean newlines;
	private int exitCode = -1;

	/**
	 * @param newlines Whether the output keeps its line breaks; otherwise the lines are joined without them
	 */
	public void setNewlines(boolean newlines) {
		this.newlines = newlines;
	}

	/**
	 * @return The exit code of the last command; -1 while it has not ended
	 */
	public int getExitCode() {
		return exitCode;
	}

	/**
	 * Runs the command to its end.
	 * @return Its standard output and error
	 */
	public String run(String cmdLine) throws Exception {
		return run(cmdLine, 0);
	}

	/**
	 * Runs the command, waiting at most timeoutMs for it to end (0 waits for its end); a command
	 * still running then goes on by itself.
	 * @return What it printed (standard output and error) until then
	 */
	public String run(String cmdLine, int timeoutMs) throws Exception {
		exitCode = -1;
		// A bare program name (e.g. a stub's basename) is one of the product's tools
		Process process = new ProcessBuilder(ExecCommand.commandWords(cmdLine)).redirectErrorStream(true).start();
		StringBuffer output = new StringBuffer();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					output.append(line);
					if (newlines) {
						output.append('\n');
					}
				}
			} catch (java.io.IOException e) {
				// The stream closes when the process ends
			}
		}, "RunCommand output"); //$NON-NLS-1$
		reader.setDaemon(true);
		reader.start();
		boolean ended = true;
		if (timeoutMs > 0) {
			ended = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
		} else {
			process.waitFor();
		}
		if (ended) {
			exitCode = process.exitValue();
			reader.join();
		}
		return output.toString();
	}
}

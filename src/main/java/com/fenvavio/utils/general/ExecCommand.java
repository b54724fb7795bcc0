/*
 * Runs a command line (words split on blanks, double quotes keep a word together and are removed)
 * and hands its output to an IExecCommandInputHandler. A first word without a folder is looked up
 * in the product's tool folder <install>/bin, else on the PATH.
 */
package com.fenvavio.utils.general;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class ExecCommand {

	private static final Pattern WORD = Pattern.compile("(?:\"[^\"]*\"|[^\\s\"])+"); //$NON-NLS-1$

	protected final IExecCommandInputHandler handler;
	/** Whether the error output is passed to the handler together with the standard output */
	protected final boolean mergeErrors;
	/** The environment as "name=value" entries; null inherits this program's environment */
	protected final String[] envp;

	public ExecCommand(IExecCommandInputHandler handler, boolean mergeErrors) {
		this(handler, mergeErrors, null);
	}

	protected ExecCommand(IExecCommandInputHandler handler, boolean mergeErrors, String[] envp) {
		this.handler = handler;
		this.mergeErrors = mergeErrors;
		this.envp = envp;
	}

	/**
	 * @return The map's entries as "name=value"
	 */
	public static String[] buildEnvpFromMap(Map<String, String> map) {
		List<String> envp = new ArrayList<String>();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			envp.add(entry.getKey() + "=" + entry.getValue()); //$NON-NLS-1$
		}
		return envp.toArray(new String[envp.size()]);
	}

	/**
	 * Runs the command to its end, passing its output to the handler.
	 * @param title What is run (names the run)
	 * @return The exit code
	 */
	public int exec(String commandLine, String title) throws Exception {
		return exec(commandLine, title, new NullProgressMonitor());
	}

	protected int exec(String commandLine, String title, IProgressMonitor monitor) throws Exception {
		Process process = start(commandLine);
		try {
			handler.processInput(commandLine, process.getInputStream(), monitor);
			return process.waitFor();
		} finally {
			process.destroy();
		}
	}

	/**
	 * @return The words of the command line (split on blanks, double quotes keep a word together
	 *         and are removed); a first word without a folder that names one of the product's
	 *         tools becomes that tool's path
	 */
	static List<String> commandWords(String commandLine) {
		List<String> words = new ArrayList<String>();
		Matcher m = WORD.matcher(commandLine);
		while (m.find()) {
			words.add(m.group().replace("\"", "")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (!words.isEmpty() && new File(words.get(0)).getParent() == null) {
			File found = Utils.findInDirs(words.get(0) + Utils.getExeExtension(), true);
			if (found != null) {
				words.set(0, found.getAbsolutePath());
			}
		}
		return words;
	}

	/**
	 * Starts the command; an error output that is not merged goes to the log.
	 */
	protected Process start(String commandLine) throws Exception {
		List<String> words = commandWords(commandLine);
		if (words.isEmpty()) {
			throw new Exception("Empty command"); //$NON-NLS-1$
		}
		ProcessBuilder builder = new ProcessBuilder(words).redirectErrorStream(mergeErrors);
		if (envp != null) {
			Map<String, String> env = builder.environment();
			env.clear();
			for (String entry : envp) {
				int eq = entry.indexOf('=');
				env.put(entry.substring(0, eq), entry.substring(eq + 1));
			}
		}
		Process process = builder.start();
		if (!mergeErrors) {
			final InputStream err = process.getErrorStream();
			Thread logger = new Thread(() -> {
				try {
					String text = new String(err.readAllBytes()).trim();
					if (!text.isEmpty()) {
						Reporter.log(words.get(0) + ": " + text); //$NON-NLS-1$
					}
				} catch (java.io.IOException e) {
					// The stream closes when the process ends
				}
			}, "ExecCommand errors"); //$NON-NLS-1$
			logger.setDaemon(true);
			logger.start();
		}
		return process;
	}
}

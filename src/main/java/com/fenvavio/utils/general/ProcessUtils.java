/*
 * Finds and kills the running processes of a program by its name, as the task list shows it: the
 * executable's file name, or for a script run by an interpreter the script's file name (its first
 * argument).
 */
package com.fenvavio.utils.general;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ProcessUtils {

	/**
	 * @return The live processes of this program, other than this one
	 */
	private static List<ProcessHandle> findProcesses(String exeName) {
		List<ProcessHandle> found = new ArrayList<ProcessHandle>();
		long self = ProcessHandle.current().pid();
		ProcessHandle.allProcesses().forEach(p -> {
			ProcessHandle.Info info = p.info();
			String command = info.command().orElse(null);
			String[] args = info.arguments().orElse(new String[0]);
			if (p.pid() != self && p.isAlive()
					&& (isNamed(command, exeName) || (args.length > 0 && isNamed(args[0], exeName)))) {
				found.add(p);
			}
		});
		return found;
	}

	private static boolean isNamed(String path, String exeName) {
		return path != null && new File(path).getName().equalsIgnoreCase(exeName);
	}

	/**
	 * @param exeName The program's file name, e.g. "redlinkserv" or "redlinkserv.exe"
	 * @return The ids of its running processes; empty when none runs
	 */
	public static String[] getPids(String exeName) {
		return findProcesses(exeName).stream().map(p -> Long.toString(p.pid())).toArray(String[]::new);
	}

	/**
	 * Kills every running process of the program and waits briefly for each to end.
	 * @return The number of processes killed
	 */
	public static int killTask(String exeName) {
		int killed = 0;
		for (ProcessHandle p : findProcesses(exeName)) {
			if (p.destroyForcibly()) {
				killed++;
				try {
					p.onExit().get(2, TimeUnit.SECONDS);
				} catch (Exception e) {
					// still ending; counted all the same
				}
			}
		}
		return killed;
	}
}

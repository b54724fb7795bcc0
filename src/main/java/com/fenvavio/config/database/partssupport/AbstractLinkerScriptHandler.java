/*
 * The linker-script view of a project's target: for multicore parts, whether the project's core
 * is a slave (the project's multicoreConfig setting is "slave").
 */
package com.fenvavio.config.database.partssupport;

import com.fenvavio.config.database.TargetConfig;

import org.eclipse.core.resources.IProject;

public abstract class AbstractLinkerScriptHandler {
	private final String multicoreConfig;

	protected AbstractLinkerScriptHandler(String multicoreConfig) {
		this.multicoreConfig = multicoreConfig;
	}

	/**
	 * @return The handler for the project's target
	 */
	public static AbstractLinkerScriptHandler findEntry(String vendor, String processor, String chip, IProject project, int index) {
		TargetConfig tc = TargetConfig.findTargetConfig(project.getName());
		return new AbstractLinkerScriptHandler(tc == null ? null : tc.getMulticoreConfig()) {
		};
	}

	/**
	 * @return The multicore information, or null for a single-core target
	 */
	public MulticoreInfo getMulticoreInfo() {
		return multicoreConfig == null || multicoreConfig.isEmpty() ? null : new MulticoreInfo(multicoreConfig);
	}

	/**
	 * @return The core name the linker scripts use for the processor
	 */
	public String adaptCore(String processor, IProject project) {
		return processor;
	}

	public static class MulticoreInfo {
		private final String config;

		MulticoreInfo(String config) {
			this.config = config;
		}

		/**
		 * @return Whether the core runs as a slave in this multicore configuration
		 */
		public boolean isPotentialSlave(Object linkerScript, String vendor, String chip, String core) {
			return "slave".equalsIgnoreCase(config); //$NON-NLS-1$
		}
	}
}

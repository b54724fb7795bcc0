/*
 * The MCU a project targets, read from the project's settings: the project-scoped preference node
 * "com.fenvavio.config" (the file .settings/com.fenvavio.config.prefs in the project; keys in the
 * README's Data section). A project without a vendor and chip there has no MCU settings.
 */
package com.fenvavio.config.database;

import com.fenvavio.config.info.InfolistDB;
import com.fenvavio.utils.general.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.osgi.service.prefs.Preferences;

public class TargetConfig {
	/** The project-scoped preference node that holds a project's MCU settings */
	public static final String NODE = "com.fenvavio.config"; //$NON-NLS-1$

	private final IProject project;
	private final Preferences settings;
	private final ChipVendor vendorPackage;

	/**
	 * A target with no project and no settings: every value is null.
	 */
	public TargetConfig() {
		this(null, null);
	}

	private TargetConfig(IProject project, Preferences settings) {
		this.project = project;
		this.settings = settings;
		this.vendorPackage = new ChipVendor(get("vendor"), get("chip"), get("family")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * @return The MCU settings of the open project of this name, or null when there is no such
	 *         project or it has no vendor and chip set
	 */
	public static TargetConfig findTargetConfig(String projectName) {
		return TargetConfigDatabase.getDefault().findTargetConfig(projectName);
	}

	/**
	 * @return The MCU settings of the project, or null when it has none
	 */
	static TargetConfig read(IProject project) {
		Preferences node = new ProjectScope(project).getNode(NODE);
		if (node.get("vendor", null) == null || node.get("chip", null) == null) { //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		return new TargetConfig(project, node);
	}

	/**
	 * @return The value of the setting key, or null
	 */
	public String get(String key) {
		return settings == null ? null : settings.get(key, null);
	}

	public IProject getProject() {
		return project;
	}

	public ChipVendor getVendorPackage() {
		return vendorPackage;
	}

	public String getVendor() {
		return vendorPackage.getVendor();
	}

	public String getPackage() {
		return vendorPackage.getChip();
	}

	public String getProcessor() {
		return get("processor"); //$NON-NLS-1$
	}

	public String getMulticoreConfig() {
		return get("multicoreConfig"); //$NON-NLS-1$
	}

	/**
	 * @return The default flash driver, or null
	 */
	public String getFlashDriver() {
		return get("flashDriver"); //$NON-NLS-1$
	}

	/**
	 * @return The folder of the flash drivers (it may hold variables); the install's bin/Flash by default
	 */
	public IPath getFlashPath() {
		String path = get("flashPath"); //$NON-NLS-1$
		return path != null ? new Path(path) : Utils.getFlashHome();
	}

	/**
	 * @return The base name of the debug stub for this target, or null
	 */
	public String getStubBasename() {
		return get("stub"); //$NON-NLS-1$
	}

	/**
	 * @return The connect script of this target, or null
	 */
	public String getConnectScript() {
		return get("connectScript"); //$NON-NLS-1$
	}

	/**
	 * @return Whether the user has edited the chip's memory map, so that the stub must be given it
	 */
	public boolean configEdited() {
		return Boolean.parseBoolean(get("configEdited")); //$NON-NLS-1$
	}

	/**
	 * @return The workspace path of a chip XML file the user supplies, or null
	 */
	public String getLocalChipFile() {
		return get("localChipFile"); //$NON-NLS-1$
	}

	/**
	 * @return The chip description with the memory map of setting "memory": entries
	 *         name:type:location:size[:driver] separated by ';'
	 */
	public InfolistDB getInfolistDB() {
		List<ConfigMemory> memories = new ArrayList<ConfigMemory>();
		String map = get("memory"); //$NON-NLS-1$
		if (map != null) {
			boolean flashSeen = false;
			for (String entry : map.split(";")) { //$NON-NLS-1$
				if (!entry.isBlank()) {
					ConfigMemory memory = ConfigMemory.parse(entry, !flashSeen);
					flashSeen |= memory.isFlash();
					memories.add(memory);
				}
			}
		}
		ConfigInfo info = new ConfigInfo(memories.toArray(new ConfigMemory[0]), get("chipFile")); //$NON-NLS-1$
		return new InfolistDB(getVendor(), getPackage(), getProcessor(), info);
	}
}

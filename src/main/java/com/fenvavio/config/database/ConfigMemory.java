/*
 * One region of a target's memory map: name, type (Flash, RAM, ...), start, size and, for flash,
 * the flash driver that programs it. The first flash region is the default flash.
 */
package com.fenvavio.config.database;

public class ConfigMemory {
	private final String name;
	private final String type;
	private final long location;
	private final long size;
	private final String driver;
	private final boolean defaultFlash;

	public ConfigMemory(String name, String type, long location, long size, String driver, boolean defaultFlash) {
		this.name = name;
		this.type = type;
		this.location = location;
		this.size = size;
		this.driver = driver;
		this.defaultFlash = defaultFlash;
	}

	/**
	 * @param entry name:type:location:size[:driver], numbers decimal or 0x hex
	 */
	static ConfigMemory parse(String entry, boolean firstFlash) {
		String[] fields = entry.trim().split(":"); //$NON-NLS-1$
		boolean flash = "flash".equalsIgnoreCase(fields[1].trim()); //$NON-NLS-1$
		return new ConfigMemory(fields[0].trim(), fields[1].trim(), Long.decode(fields[2].trim()), Long.decode(fields[3].trim()),
				fields.length > 4 ? fields[4].trim() : null, flash && firstFlash);
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public boolean isFlash() {
		return "flash".equalsIgnoreCase(type); //$NON-NLS-1$
	}

	public boolean isDefaultFlash() {
		return defaultFlash;
	}

	public long getLocation() {
		return location;
	}

	public long getSize() {
		return size;
	}

	public String getDriver() {
		return driver;
	}
}

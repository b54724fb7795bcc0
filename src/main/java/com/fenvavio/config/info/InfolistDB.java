/*
 * The chip description of a target (vendor, chip, processor, memory map); toString gives it as the
 * chip XML (the "part" file) that the stub reads.
 */
package com.fenvavio.config.info;

import com.fenvavio.config.database.ConfigInfo;
import com.fenvavio.config.database.ConfigMemory;

public class InfolistDB {
	private final String vendor;
	private final String chip;
	private final String processor;
	private final ConfigInfo info;

	public InfolistDB(String vendor, String chip, String processor, ConfigInfo info) {
		this.vendor = vendor;
		this.chip = chip;
		this.processor = processor;
		this.info = info;
	}

	public ConfigInfo getConfigInfo() {
		return info;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("<infoList vendor=\"%s\">\n", vendor)); //$NON-NLS-1$
		sb.append(String.format(" <info chip=\"%s\"%s>\n", chip, //$NON-NLS-1$
				processor == null ? "" : String.format(" processor=\"%s\"", processor))); //$NON-NLS-1$ //$NON-NLS-2$
		for (ConfigMemory m : info.getConfigMemory()) {
			sb.append(String.format("  <memory id=\"%s\" type=\"%s\" location=\"0x%x\" size=\"0x%x\"%s%s/>\n", //$NON-NLS-1$
					m.getName(), m.getType(), m.getLocation(), m.getSize(),
					m.getDriver() == null ? "" : String.format(" driver=\"%s\"", m.getDriver()), //$NON-NLS-1$ //$NON-NLS-2$
					m.isDefaultFlash() ? " default=\"true\"" : "")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		sb.append(" </info>\n</infoList>"); //$NON-NLS-1$
		return sb.toString();
	}
}

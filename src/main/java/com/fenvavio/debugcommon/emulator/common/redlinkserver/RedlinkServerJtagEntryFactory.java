/*
 * Turns one line of server output into a JTAG entry. It tries an older TAP-index layout first,
 * then a TAP/core layout, then the shared ID_PATTERN from JtagEntryFactory, and returns null when
 * none applies. One lazily created instance is shared through getDefault.
 */
package com.fenvavio.debugcommon.emulator.common.redlinkserver;

import com.fenvavio.debugcommon.interfaces.IJtagEntry;
import com.fenvavio.debugcommon.jtag.IJtagEntryFactory;
import com.fenvavio.debugcommon.jtag.JtagEntryFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RedlinkServerJtagEntryFactory implements IJtagEntryFactory {

	private static RedlinkServerJtagEntryFactory current = null;

	public static RedlinkServerJtagEntryFactory getDefault() {
		if (current == null) {
			current = new RedlinkServerJtagEntryFactory();
		}
		return current;
	}
	private RedlinkServerJtagEntryFactory() {
		
	}
	private static final Pattern TAP_INDEX_PATTERN = Pattern.compile("(?i)TAP\\s+Index:(\\d+)\\s+==\\s+([a-f0-9]+)");

	private static final Pattern NEW_TAP_INDEX_PATTERN = Pattern.compile("(?i)TAP\\s+(\\d+):\\s+([0-9a-f]+)\\s+Core\\s+(\\d+):\\s+(\\w+\\+*)\\s+APID:\\s+(unknown|[0-9a-f]+)\\s*(\\*{0,1}).*");

	@Override
	public IJtagEntry createJtagEntry(String line) {
		line = line.trim();
		int tap;
		long id;
		// For example, "TAP Index:3 == 1f" gives position 3 and id 0x1f. Integer.decode reads a
		// leading zero as octal.
		Matcher m = TAP_INDEX_PATTERN.matcher(line);
		if (m.matches()) {
			int pos = Integer.decode(m.group(1));
			id = Long.parseLong(m.group(2), 16);
			return new RedlinkServerJtagEntry(pos, id, null, false, null, false);
		}
		m = NEW_TAP_INDEX_PATTERN.matcher(line);
		if (m.matches()) {
			// A trailing star marks a disabled core. Such a line returns null and is never tried
			// against ID_PATTERN.
			boolean disabled = m.group(6).contains("*");
			
			// skip disabled cores
			if (!disabled)
			{
				tap = Integer.decode(m.group(1));
				int coreIndex = Integer.decode(m.group(3));
				id = Long.parseLong(m.group(2), 16);
				String coreName = String.format("Cortex-%s", m.group(4));
				String additional = String.format("APID:%s", m.group(5));
				// For example, "TAP 0: 1f Core 1: M0+ APID: unknown" gives position 0x10, name
				// "Cortex-M0+" and extra text "APID:unknown".
				return new RedlinkServerJtagEntry(tap, coreIndex, id, coreName, false, additional, disabled);
			}
		}
		else {
			m = JtagEntryFactory.ID_PATTERN.matcher(line);
			if (m.matches()) {
				int pos = Integer.parseInt(m.group(1));
				id = Long.parseLong(m.group(2), 16);
				String irLength = m.group(3);
				// A present group 4 marks the entry active.
				boolean active = m.group(4) != null;
				return new RedlinkServerJtagEntry(pos, id, null, irLength, active, null, false);
			}
		}
		return null;
	}

}

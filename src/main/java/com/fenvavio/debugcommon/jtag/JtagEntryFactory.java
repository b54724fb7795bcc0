/*
 * Parses one line of scan output into a JtagEntry, using a single shared factory instance that is
 * created on first use.
 */
package com.fenvavio.debugcommon.jtag;

import com.fenvavio.debugcommon.interfaces.IJtagEntry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JtagEntryFactory implements IJtagEntryFactory {
	
	private static JtagEntryFactory current = null;
	
	public static JtagEntryFactory getDefault() {
		if(current == null) {
			current = new JtagEntryFactory();
		}
		return current;
	}
	
	/**
	 * Example: "3. ID: 0x1234 IR Length: 4*" gives position 3, id 0x1234, IR length "4" and active
	 * true. Without the trailing "*" the entry is inactive, and "?" is kept as the IR length
	 * string.
	 */
	public static final Pattern ID_PATTERN = Pattern
			.compile("(?i)\\s*(\\d+)\\. ID: 0x([0-9a-f]+) IR Length: (\\d+|\\?)(\\*)?\\s*");

	private JtagEntryFactory() {
	}
	
	@Override
	public IJtagEntry createJtagEntry(final String line) {
		final Matcher m = JtagEntryFactory.ID_PATTERN.matcher(line);
		if (m.matches()) {
			final int pos = Integer.parseInt(m.group(1));
			final long id = Long.parseLong(m.group(2), 16);
			final String irLength = m.group(3);
			final boolean active = m.group(4) != null;
			return new JtagEntry(pos, id, irLength, active);
		}
		// Lines that do not match the whole pattern, such as headers or blank lines, give null.
		return null;
	}
	
}

/*
 * Makes a JTAG entry from one line of scan output or of a saved JTAG configuration file.
 */
package com.fenvavio.debugcommon.jtag;

import com.fenvavio.debugcommon.interfaces.IJtagEntry;

public interface IJtagEntryFactory {

	/**
	 * @param line One line of text
	 * @return The entry the line describes, or null when the line is not an entry
	 */
	public IJtagEntry createJtagEntry(String line);
}

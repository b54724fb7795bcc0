/*
 * Matches lines that start, after optional spaces, with VID_xxxx&PID_yyyy, and hands the two hex
 * groups to the base create.
 */
package com.fenvavio.debugcommon.emulator.common.vidpid;

import java.util.regex.Pattern;

public class VidPidCscriptFactory extends VidPidFactory {
	
	private static final Pattern CSCRIPT_VID_PID_PATTERN = Pattern.compile("(?i)\\s*VID_([0-9a-f]+)\\&PID_([0-9a-f]+).*"); 

	@Override
	public Pattern getPattern() {
		return CSCRIPT_VID_PID_PATTERN;
	}
}

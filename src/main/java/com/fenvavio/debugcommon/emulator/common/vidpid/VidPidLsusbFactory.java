/*
 * Takes vid and pid from an "ID abcd:0012" pair anywhere in a line, using the base factory's
 * create.
 */
package com.fenvavio.debugcommon.emulator.common.vidpid;

import java.util.regex.Pattern;

public class VidPidLsusbFactory extends VidPidFactory {
	
	private static final Pattern LSUSB_VID_PID_PATTERN = Pattern.compile("(?i).*ID\\s([0-9a-f]+)\\:([0-9a-f]+).*"); //$NON-NLS-1$

	@Override
	protected Pattern getPattern() {
		return LSUSB_VID_PID_PATTERN;
	}
}

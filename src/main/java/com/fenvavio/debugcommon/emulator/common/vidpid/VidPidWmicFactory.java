/*
 * Takes vid and pid from VID_xxxx&PID_yyyy anywhere in a line.
 */
package com.fenvavio.debugcommon.emulator.common.vidpid;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VidPidWmicFactory implements IVidPidFactory {
	
	private static final Pattern WMIC_VID_PID_PATTERN = Pattern.compile("(?i).*VID_([0-9a-f]+)\\&PID_([0-9a-f]+).*"); 

	@Override
	public VidPid create(String line) {
		Matcher m = WMIC_VID_PID_PATTERN.matcher(line);
		//ignore any entry reporting FALSE
		if (m.matches() && !line.toUpperCase().contains("FALSE")) { //$NON-NLS-1$
			return new VidPid(m.group(1), m.group(2));
		}
		return null;
	}


}

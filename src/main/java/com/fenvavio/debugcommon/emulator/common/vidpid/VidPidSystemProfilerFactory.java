/*
 * Builds each VidPid from two separate lines, keeping one object across calls. A Product ID line
 * sets the pid and returns that object. A later Vendor ID line writes its vid into the same object
 * and then starts a fresh one, so the returned pair is complete only after that line arrives.
 */
package com.fenvavio.debugcommon.emulator.common.vidpid;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VidPidSystemProfilerFactory implements IVidPidFactory {
	
	private static final Pattern MAC_PID_PATTERN = Pattern.compile("(?i)\\s*Product ID:\\s0x([0-9a-f]+).*"); //$NON-NLS-1$
	private static final Pattern MAC_VID_PATTERN = Pattern.compile("(?i)\\s*Vendor ID:\\s0x([0-9a-f]+).*"); //$NON-NLS-1$

	private VidPid vidpid = new VidPid();
	
	@Override
	public VidPid create(String line) {
		Matcher m = MAC_PID_PATTERN.matcher(line);
		if (m.matches()) {
			vidpid.setPid(m.group(1));
			return vidpid;
		}
		else {
			m = MAC_VID_PATTERN.matcher(line);
			if (m.matches()) {
				vidpid.setVid(m.group(1));
				vidpid = new VidPid();
			}
		}
		return null;
	}


}

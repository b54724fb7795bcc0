/*
 * Default parser that finds a ": [vid:pid]" pair, with optional 0x prefixes, anywhere in a line
 * and reads groups 1 and 2 as hex. Subclasses that only override getPattern must keep vid in group
 * 1 and pid in group 2.
 */
package com.fenvavio.debugcommon.emulator.common.vidpid;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public  class VidPidFactory implements IVidPidFactory {
	
	private static final Pattern DFU_VID_PID_PATTERN = Pattern.compile("(?i).*\\:\\s\\[(?:0x)?([0-9a-f]+)\\:(?:0x)?([0-9a-f]+)\\].*"); 

	@Override
	public VidPid create(String line) {
		Matcher m = getMatcher(line); 
		if (m.matches()) {
			return new VidPid(m.group(1), m.group(2));
		}
		return null;
	}
	
	protected Pattern getPattern() {
		return DFU_VID_PID_PATTERN;
	}
	
	protected Matcher getMatcher(String line) {
		return getPattern().matcher(line);
	}

}

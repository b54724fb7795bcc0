/*
 * Parses dfu-util device listings into VidPidDfuUtil objects, choosing the line layout from the
 * version in the banner line. Each create call first checks the line for a banner, then matches it
 * against a pattern that is compiled on first use and kept. The banner must therefore reach create
 * before any other line, or the oldest layout is fixed for good.
 */
package com.fenvavio.debugcommon.emulator.common.vidpid;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VidPidDfuUtilFactory extends VidPidFactory {
	/* 
	 * dfu-util v0.7 and earlier
	 * jlinkgdb: [1366:0101] devnum=13, cfg=1, intf=2, alt=0, name="JLink OBJDCM STM" 
	 */
	private static final String DFU_VID_PID_REGEX = "(?i).*\\:\\s\\[(?:0x)?([0-9a-f]+)\\:(?:0x)?([0-9a-f]+)\\]\\s+devnum=(\\d+),\\s+cfg=(\\d+),\\s+intf=(\\d+),\\s+alt=(\\d+),\\s+name=\\\"(.*)\\\".*";
	
	/** 
	 * dfu-util v0.8: adds ver and serial fields
	 */
	private static final String DFU_VID_PID_REGEX_NEW = "(?i).*\\:\\s\\[(?:0x)?([0-9a-f]+)\\:(?:0x)?([0-9a-f]+)\\]\\s+ver=(\\d+),\\s+devnum=(\\d+),\\s+cfg=(\\d+),\\s+intf=(\\d+),\\s+alt=(\\d+),\\s+name=\\\"(.*)\\\",\\s+serial=\\\"(.*)\\\".*";
	
	/** 
	 * dfu-util version 0.9 : [041b:f040] ver=0200, devnum=9, cfg=1, intf=1, path="2-2", alt=0, name="H7 Internal Flash", serial="Unknown" 
	 */
	private static final String DFU_VID_PID_REGEX_V9 = "(?i).*\\:\\s\\[(?:0x)?([0-9a-f]+)\\:(?:0x)?([0-9a-f]+)\\]\\s+ver=(\\d+),\\s+devnum=(\\d+),\\s+cfg=(\\d+),\\s+intf=(\\d+),\\s+path=\\\"(.*)\\\",\\s+alt=(\\d+),\\s+name=\\\"(.*)\\\",\\s+serial=\\\"(.*)\\\".*";
	
	/** 
	 * dfu-util version banner, e.g. "dfu-util 0.7"
	 */
	private static final String DFU_VERSION_REGEX = "dfu-util ((\\d)\\.(\\d+))|(.*)";
	
	//Private group for VidPidDfuUtil
	private int groupCFG;
	private static final int GROUP_VID = 1;
	private static final int GROUP_PID = 2;
	/**
	 * Parsed versions above 7 select the layouts that carry a ver field.
	 */
	private static final int DFU_VERSION = 7; //check to see what version of dfu util we are dealing with
	
	private Pattern dfuPattern = null;
	private Pattern versionPattern = Pattern.compile(DFU_VERSION_REGEX);
	/**
	 * Stays -1 until a banner is seen, which selects the oldest layout.
	 */
	private int dfuVersion = -1;
	
	@Override
	protected Pattern getPattern() {
		if (dfuPattern == null) {
			// The cfg group is 4 in the oldest layout (vid, pid, devnum, cfg). It is 5 once ver
			// comes before devnum.
			if (dfuVersion > DFU_VERSION) {
				if (dfuVersion >= 9) { // dfu-util v0.9 contains an extra path field (v0.9+)
					dfuPattern = Pattern.compile(DFU_VID_PID_REGEX_V9);
					groupCFG = 5;
				} else {
					dfuPattern = Pattern.compile(DFU_VID_PID_REGEX_NEW);
					groupCFG = 5;
				}
			} else {
				dfuPattern = Pattern.compile(DFU_VID_PID_REGEX);
				groupCFG = 4;
			}
		}
		return dfuPattern;
	}
	
	@Override
	public VidPid create(String line) {

		/* Populate the DFU Version property */
		Matcher versionMatcher = versionPattern.matcher(line);
		// The second alternative matches any line, so only a banner fills groups 2 and 3. For
		// example, "dfu-util 0.8" gives "0"+"8" = 8 and selects DFU_VID_PID_REGEX_NEW, and "0.11"
		// gives 11.
		if (versionMatcher.matches()) {
			String major =  versionMatcher.group(2);
			String minor = versionMatcher.group(3);
			if (major != null && minor != null) {
				dfuVersion = Integer.parseInt(major + minor);
			}
		}
		
		Matcher pidVidMatcher = getPattern().matcher(line);
		if (pidVidMatcher.matches()) {	
			return new VidPidDfuUtil(pidVidMatcher.group(GROUP_VID), pidVidMatcher.group(GROUP_PID), pidVidMatcher.group(groupCFG));
		}
		return null;
	}
}

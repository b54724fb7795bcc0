/*
 * Holds a vendor and product id pair, built from ints or hexadecimal strings, compared field by
 * field and printed in hex.
 */
package com.fenvavio.debugcommon.emulator.common;

public class VidPid {
	public static VidPid ZERO = new VidPid(0,0);
	
	int vid;
	int pid;
	
	VidPid() {
	}
	
	public VidPid(int v, int p) {
		vid = v;
		pid = p;
	}
	
	public VidPid(String v, String p) {
		setVid(v);
		setPid(p);
	}
	
	/**
	 * Takes a VidPid rather than Object, so it overloads rather than overrides Object.equals.
	 */
	public boolean equals(VidPid vp) {
		return (vid == vp.vid && pid == vp.pid) ? true : false;
	}

	int getPid() {
		return pid;
	}
	
	int getVid() {
		return vid;
	}
	
	void setPid(String p) {
		// Parses base 16, so "1a" gives 26; a non-hex string throws NumberFormatException.
		pid = Integer.parseInt(p,  16);
	}
	
	void setVid(String v) {
		vid = Integer.parseInt(v,  16);
	}
	
	public String toString() {
		return String.format("[0x%x:0x%x]", vid, pid);
	}
	
	/**
	 * The format string receives vid first, then pid.
	 */
	public String format(String format) {
		return String.format(format, vid, pid);
	}
}

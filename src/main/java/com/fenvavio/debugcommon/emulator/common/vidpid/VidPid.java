/*
 * Holds a USB vendor and product ID pair with value equality, parsed from hex text and formatted
 * back out.
 */
package com.fenvavio.debugcommon.emulator.common.vidpid;

public class VidPid {
	
	public static VidPid ZERO = new VidPid(0, 0); 
	int vid;
	int pid;
	
	public VidPid() {
	}
	
	public VidPid(int vid, int pid) {
		this.vid = vid;
		this.pid = pid;
	}

	/**
	 * Both strings are read as bare hex digits, so "abcd" and "12" give vid 43981 and pid 18. A
	 * "0x" prefix throws NumberFormatException.
	 */
	public VidPid(String vid, String pid) {
		setVid(vid);
		setPid(pid);
	}

	public int getPid() {
		return pid;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// For example, vid 1 and pid 2 give 31*(31+2)+1 = 1024.
		result = prime * result + pid;
		result = prime * result + vid;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because instanceof is used, a subclass such as VidPidDfuUtil equals a plain VidPid with
		// the same two numbers.
		if (!(obj instanceof VidPid))
			return false;
		VidPid other = (VidPid) obj;
		if (pid != other.pid)
			return false;
		if (vid != other.vid)
			return false;
		return true;
	}

	public int getVid() {
		return vid;
	}

	public void setPid(String pid) {
		this.pid = Integer.parseInt(pid, 16);
	}

	public void setVid(String vid) {
		this.vid = Integer.parseInt(vid, 16);
	}

	@Override
	public String toString() {
		return String.format("[0x%x:0x%x]", vid, pid); //$NON-NLS-1$
	}
	
	public String format(String formatString) {
		return String.format(formatString, vid, pid);
	}

}

/*
 * A VidPid that also keeps the cfg field as text. Equality and hashing still compare only vid and
 * pid.
 */
package com.fenvavio.debugcommon.emulator.common.vidpid;

public class VidPidDfuUtil extends VidPid {
	
	private String fCfg = null;
	
	public VidPidDfuUtil(String vid, String pid, String cfg) {
		super(vid, pid);
		fCfg = cfg;
	}
	
	public String getCfg() {
		return fCfg;
	}
	
	
}

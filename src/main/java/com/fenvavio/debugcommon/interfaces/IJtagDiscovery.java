/*
 * Contract for discovering the JTAG or SWD chain behind a probe. Callers configure it and then
 * call discover for a core location, either with an explicit forceJtag flag or without one. The
 * resulting setup is read back through getConfigFile and findVariable, and LaunchScriptUtils is
 * injected by setter before use.
 */
package com.fenvavio.debugcommon.interfaces;

import com.fenvavio.debugcommon.utils.LaunchScriptUtils;
import com.fenvavio.utils.general.KeyValuePair;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract interface IJtagDiscovery
	{
	/**
	 * Says why a connection is opened: discovery, debugging or flashing. The is methods are plain
	 * identity checks on this enum.
	 */
	public static enum ConnectionType {
		DISCOVERY, DEBUGGING, FLASHING;
		
		public boolean isDiscovery() {
			return (this == DISCOVERY);
		}
		
		public boolean isDebugging() {
			return (this == DEBUGGING);
		}
		
		public boolean isFlashing() {
			return (this == FLASHING);
		}
	}
	
	/**
	 * The wire protocol, either SWD or JTAG. IEmuProbeHandler and IEmus take it together with
	 * ConnectionType when building stub parameters.
	 */
	public static enum WireType {
		SWD, JTAG;
		
		public boolean isJtag() {
			return (this == JTAG);
		}
		
		public boolean isSwd() {
			return (this == SWD);
		}
	}
	
	/**
	 * Takes a boxed Boolean, so callers can pass null as well as true or false.
	 */
	public abstract void setForceJtag(Boolean forceJtag);
	public abstract boolean configure(IProgressMonitor monitor);
	public abstract void discover(String core, boolean forceJtag, IProgressMonitor  monitor);
	/**
	 * This overload takes no forceJtag argument, so it is up to the implementation whether JTAG
	 * is forced.
	 */
	public abstract void discover(String core, IProgressMonitor monitor);
	public abstract File getConfigFile();
	public abstract boolean isEnabled();
	public abstract void setLaunchScriptUtils(LaunchScriptUtils launchScriptUtils);
	public abstract KeyValuePair findVariable(String name);
	} // end of it:IJtagDiscovery

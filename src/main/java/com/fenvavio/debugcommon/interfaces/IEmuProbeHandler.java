/*
 * Contract for one kind of emulator probe. It can be enabled, optionally booted, matched against a
 * processor, vendor and part, and asked to discover the emulators attached to it. Its flash methods
 * come in a pair: getStubFlashOptionsUI returns the option gadgets, and buildFlashCommandline
 * later turns the filled gadget data and an IEmuFlashCallback into a command line. Connection and
 * JTAG discovery go through connect, getJtagDiscovery and close.
 */
package com.fenvavio.debugcommon.interfaces;

import com.fenvavio.debugcommon.emulator.TargetDiscovery;
import com.fenvavio.debugcommon.utils.ConnectionDetails;
import com.fenvavio.utils.dialogs.GadgetData;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface IEmuProbeHandler
	{
	/**
	 * This is only relevant when requiresBoot returns true. It returns whether the boot succeeded
	 * and may throw on failure.
	 */
	public boolean bootProbe(IProgressMonitor monitor) throws Exception;
	public String getStubParameter(IJtagDiscovery.ConnectionType connectionType, IJtagDiscovery.WireType wireType);
	public String getName();
	public String getStubExeName();
	public void initialize(TargetDiscovery targetDiscovery, String stubBasename);
	public boolean isEnabled();
	public boolean isSuitableFor(String proc, String vendor, String part);
	public boolean requiresBoot();
	public void setEnabled(boolean enabled);
	public void setOption(String option);
	public boolean supportsSwv();
	public String[] getStubDebugOptions();
	/**
	 * Receives the existing gadget array and returns the array to show. The data collected from it
	 * is what buildFlashCommandline later consumes.
	 */
	public GadgetData[] getStubFlashOptionsUI(GadgetData[] gadgets, IEmuFlashCallback callback);
	public String buildFlashCommandline(String commandLine, GadgetData[] data, IEmuFlashCallback callback);
	public IEmus[] discoverEmulators(IProgressMonitor monitor);
	public IStatus connect(ConnectionDetails settings);
	public void close();
	public IJtagDiscovery getJtagDiscovery();
	public boolean getUniquePersistentSerialNumber();
	} // end of it::IEmuProbeHandler

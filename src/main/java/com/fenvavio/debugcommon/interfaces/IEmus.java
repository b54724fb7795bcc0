/*
 * Contract for one discovered emulator, as returned by IEmuProbeHandler.discoverEmulators. It
 * repeats the handler's stub-parameter and flash command-line methods for a single device. It adds
 * identity (index, names, manufacturer and a unique serial), connection state, command-line
 * post-processing, and shutdown.
 */
package com.fenvavio.debugcommon.interfaces;

import com.fenvavio.debugcommon.utils.ConnectionDetails;
import com.fenvavio.utils.dialogs.GadgetData;

import org.eclipse.core.runtime.IStatus;

public abstract interface IEmus
	{
	public String getStubParameter(IJtagDiscovery.ConnectionType connectionType, IJtagDiscovery.WireType wireType);
	public String getEmulatorName();
	public int getIndex();
	public String getManufacturer();
	public String getName();
	public String getShortname();
	public String getStubExeName();
	public boolean isConnected();
	public boolean supportsSwv();
	public String[] getStubDebugOptions();
	public GadgetData[] getStubFlashOptionsUI(GadgetData[] gadgets, IEmuFlashCallback callback);
	public String buildFlashCommandline(String commandLine, GadgetData[] data, IEmuFlashCallback callback);
	public IStatus connect(ConnectionDetails settings);
	public void close();
	public IJtagDiscovery getJtagDiscovery();
	/**
	 * Takes a command line that has already been built and returns the text to run. The flag tells
	 * the implementation whether the command line starts a debug session.
	 */
	public String postProcessCommandLine(boolean isDebug, String commandLine);
	public String getUniqueSerialNumber();
	public void shutdown();
	} // end of it::IEmus

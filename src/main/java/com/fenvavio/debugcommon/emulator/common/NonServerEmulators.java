/*
 * Adapts an emulator entry from the emulators XML that is not managed by a server to the IEmus
 * interface. Identity values are read as properties of the Emulators element: index, manufacturer,
 * name, shortname and connection state. Naming, stub options, flash UI and command line,
 * connection and JTAG handling are forwarded unchanged to the IEmuProbeHandler. Command lines are
 * passed through without additions, and shutdown does nothing.
 */
package com.fenvavio.debugcommon.emulator.common;

import com.fenvavio.debugcommon.interfaces.IEmuFlashCallback;
import com.fenvavio.debugcommon.interfaces.IEmuProbeHandler;
import com.fenvavio.debugcommon.interfaces.IEmus;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;
import com.fenvavio.debugcommon.utils.ConnectionDetails;
import com.fenvavio.utils.dialogs.GadgetData;

import org.eclipse.core.runtime.IStatus;

/**
 * This implements IEmu for emulators that are NOT managed by a server. The emulator properties come from the Emulators element.
 * Probe specific work is delegated to the probe handler.
 *
 */
public class NonServerEmulators implements IEmus {

	private static final String EMPTY_STRING = "";
	private final Emulators emulator;
	private final IEmuProbeHandler handler;

	/**
	 * Create an emu.
	 * @param emu the emulator element
	 * @param handler the probe handler
	 */
	public NonServerEmulators(Emulators emu, IEmuProbeHandler handler) {
		emulator = emu;
		this.handler = handler;
	}

	@Override
	public String getEmulatorName() {
		// Comes from the probe handler, unlike getName, which reads the element.
		return handler.getName();
	}

	@Override
	public int getIndex() {
		// A missing index yields -1; a non-numeric property throws NumberFormatException.
		return Integer.parseInt(emulator.getProperty(Emulators.sP_INDEX, "-1"));
	}

	@Override
	public String getManufacturer() {
		return emulator.getProperty(Emulators.sP_MANU, EMPTY_STRING);
	}

	@Override
	public String getName() {
		// Reads the property keyed "characters", which is not one of the Emulators sP_ constants.
		return emulator.getProperty("characters", EMPTY_STRING);
	}

	@Override
	public String getShortname() {
		return emulator.getProperty(Emulators.sP_SHORTNAME, EMPTY_STRING);
	}
	
	/**
	 * Get the name of the executable (no extension) which will actually be run
	 * for this driver
	 */
	@Override
	public String getStubExeName() {
		// This may need rethink for J-Link etc ...
		return handler.getStubExeName();
	}
	
	/**
	 * Return true if the emulator is connected and available for use.
	 * 
	 * @return true if the emulator is connected, false otherwise.
	 */
	@Override
	public boolean isConnected() {
		// A missing property defaults to "false"; any value other than a case-insensitive "true"
		// also gives false.
		return Boolean.parseBoolean(emulator.getProperty(Emulators.sP_IS_CONNECTED, Boolean.toString(false)));
	}

	@Override
	public boolean supportsSwv() {
		return handler.supportsSwv();
	}

	@Override
	public String[] getStubDebugOptions() {
		return handler.getStubDebugOptions();
	}

	@Override
	public GadgetData[] getStubFlashOptionsUI(GadgetData[] gadgetData,
			IEmuFlashCallback callback) {
		return handler.getStubFlashOptionsUI( gadgetData, callback) ;
	}

	@Override
	public String buildFlashCommandline(String commandLine,
			GadgetData[] gadgetData, IEmuFlashCallback callback) {
		return handler.buildFlashCommandline( commandLine, gadgetData, callback);
	}
	
	@Override
	public IStatus connect(ConnectionDetails details) {
		return handler.connect(details);
	}

	@Override
	public void close() {
		handler.close();
	}


	@Override
	public IJtagDiscovery getJtagDiscovery() {
		return handler.getJtagDiscovery();
	}

	@Override
	public String getStubParameter(IJtagDiscovery.ConnectionType connectionType, IJtagDiscovery.WireType wireType) {		
		return handler.getStubParameter(connectionType, wireType);
	}

	@Override
	public void shutdown() {
		// Not needed
	}

	@Override
	/**
	 * Add any further options to the commandline which we need, once it has been manually built
	 */
	public String postProcessCommandLine(boolean isDebug, String commandLine) {
		return commandLine; // For no Servers, don't change it
	}

	@Override
	public String getUniqueSerialNumber() {
		// EmuRedProbe answers true, so its serial is the shortname; for handlers answering false,
		// every emulator reports the same fixed string.
		if(handler.getUniquePersistentSerialNumber()) {
			return getShortname();
		}
		return "UNKNOWN_SERIAL";
	}

}

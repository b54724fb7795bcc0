/*
 * Base for macOS probes that keep the inherited DFU boot path but hand nearly every other probe
 * call to a RedlinkServerEmuHandler created during construction. Subclasses pick the handler by
 * overriding initRedlinkServerEmuHandler. Booting has two stages, DFU first when needed and then
 * the handler, and requiresBoot is true when either side needs it.
 */
package com.fenvavio.debugcommon.emulator.mac;

import com.fenvavio.debugcommon.emulator.TargetDiscovery;
import com.fenvavio.debugcommon.emulator.common.redlinkserver.RedlinkServerEmuHandler;
import com.fenvavio.debugcommon.interfaces.IEmuFlashCallback;
import com.fenvavio.debugcommon.interfaces.IEmus;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;
import com.fenvavio.debugcommon.utils.ConnectionDetails;
import com.fenvavio.utils.dialogs.GadgetData;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public abstract class AbstractMacServerProbe extends AbstractMacCommonDFUProbe {
	/**
     * Instantiates the handler for redlinkserver
     * 
     * @return {@link RedlinkServerEmuHandler}
     */
    protected RedlinkServerEmuHandler initRedlinkServerEmuHandler() {
        // Called from the field initializer below, which runs after the superclass constructor but
        // before any subclass constructor body, so an override must not depend on fields that a
        // subclass sets in its constructor.
        return new RedlinkServerEmuHandler(this);
    }
	private final RedlinkServerEmuHandler emuHandler = initRedlinkServerEmuHandler();
	
	@Override
	public boolean bootProbe(IProgressMonitor monitor) throws Exception {
		// Uses super.requiresBoot() rather than this class's requiresBoot, so only the inherited
		// DFU check decides whether the DFU download runs. When that stage is skipped, booted
		// starts as true.
		boolean booted =  super.requiresBoot() ? super.bootProbe(monitor) : true;
		// A false from the DFU stage returns false without booting the handler, and exceptions
		// from either stage propagate.
		if (booted)
			booted = emuHandler.bootProbe(monitor);
		return booted;
	}
	
	@Override
	public IEmus[] discoverEmulators(IProgressMonitor monitor) {
		return emuHandler.discoverEmulators(monitor);
	}

	@Override
	public String getStubParameter(IJtagDiscovery.ConnectionType connectionType, IJtagDiscovery.WireType wireType) {
		// Goes straight to the handler, so the getParameter hook that subclasses override is not
		// consulted here.
		return emuHandler.getStubParameter(connectionType, wireType);
	}

	@Override
	public String getName() {
		return emuHandler.getName();
	}

	@Override
	public String[] getStubDebugOptions() {
		return emuHandler.getStubDebugOptions();
	}

	@Override
	public String getStubExeName() {
		return emuHandler.getStubExeName();	}

	@Override
	public String buildFlashCommandline(String commandLine, GadgetData[] gadgetData, IEmuFlashCallback callback) {
		return emuHandler.buildFlashCommandline(commandLine, gadgetData, callback);
	}

	@Override
	public GadgetData[] getStubFlashOptionsUI(GadgetData[] gadgetData, IEmuFlashCallback callback) {
		return emuHandler.getStubFlashOptionsUI(gadgetData, callback);
	}

	@Override
	public void initialize(TargetDiscovery targetDiscovery, String stubBasename) {
		emuHandler.initialize(targetDiscovery, stubBasename);
	}

	@Override
	public boolean isEnabled() {
		return emuHandler.isEnabled();
	}

	@Override
	public boolean isSuitableFor(final String proc, final String vendor, final String part) {
		return emuHandler.isSuitableFor(proc, vendor, part);
	}

	@Override
	public boolean requiresBoot() {
		if (super.requiresBoot() || emuHandler.requiresBoot())
			return true;
		return false;
	}

	@Override
	public void setEnabled(boolean enable) {
		emuHandler.setEnabled(enable);
	}

	@Override
	public void setOption(String option) {
		emuHandler.setOption(option);
	}

	@Override
	public boolean supportsSwv() {
		return emuHandler.supportsSwv();
	}

	@Override
	public IStatus connect(ConnectionDetails details) {
		return emuHandler.connect(details);
	}

	@Override
	public void close() {
		emuHandler.close();
	}

	@Override
	public IJtagDiscovery getJtagDiscovery() {
		return emuHandler.getJtagDiscovery();
	}
}

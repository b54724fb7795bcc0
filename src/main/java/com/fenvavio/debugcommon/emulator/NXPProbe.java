/*
 * Adapts a discovered emulator and the launch handler that found it to IDebugProbe. Name, type and
 * manufacturer come from the emulator and the image from the handler. The save-state and non-stop
 * choices are plain flags that start false and change only through their setters.
 */
package com.fenvavio.debugcommon.emulator;

import com.fenvavio.debugcommon.interfaces.IDebugProbe;
import com.fenvavio.debugcommon.interfaces.IEmus;
import com.fenvavio.debugcommon.interfaces.ILaunchConfigHandler;

import org.eclipse.swt.graphics.Image;

public class NXPProbe implements IDebugProbe{

	private IEmus emu;
	private ILaunchConfigHandler handler;
	private boolean saveState;
	private boolean nonStop;
	

	public NXPProbe(IEmus emu, ILaunchConfigHandler handler) {
		this.emu = emu;
		this.handler = handler;
	}
	
	@Override
	public String getProbeName() {
		return emu.getName();
	}

	@Override
	public Image getImage() {
		return handler.getProbeImage();
	}

	@Override
	public ILaunchConfigHandler getHandler() {
		return handler;
	}

	@Override
	public String getProbeSerial() {
		// A null or empty short name yields the fixed serial UNKNOWN_SERIAL, so callers always get
		// a non-empty value.
		if ((emu.getShortname() == null) || emu.getShortname().isEmpty()) {
			return "UNKNOWN_SERIAL";
		}
		return emu.getShortname();
	}
	
	@Override
	public String getProbeType() {
		return emu.getEmulatorName();
	}
	
	@Override
	public String getProbeManufacturer() {
		return emu.getManufacturer();
	}
	
	@Override
	public void saveState (boolean saveState) {
		this.saveState = saveState;
	}
	
	@Override
	public boolean isSaveState () {
		return saveState;
	}

	public IEmus getEmu() {	return emu;	}

	@Override
	public Object getInterface() {
		return emu;
	}

	@Override
	public boolean hasNonStop() {
		return true;
	}

	@Override
	public void setNonStop(boolean nonStop) {
		this.nonStop = nonStop;
	}

	@Override
	public boolean isNonStop() {
		return nonStop;
	}
}

/*
 * Contract for a debug probe as shown in the UI and used by launch handling. It exposes the
 * probe's name, serial, type, manufacturer and image, and the ILaunchConfigHandler that builds its
 * launch configurations. It also carries two boolean settings, saved state and non-stop mode, each
 * with a setter paired with a getter.
 */
package com.fenvavio.debugcommon.interfaces;

import org.eclipse.swt.graphics.Image;

public interface IDebugProbe
	{
	/**
	 * Attribute keys, likely used to store the probe identity on launch configurations. Changing
	 * these strings would stop configurations that were saved under the old keys from being
	 * matched.
	 */
	public static final String ATTR_PROBE_NAME = "com.nxp.mcuxpresso.ide.probe.name"; //$NON-NLS-1$
	public static final String ATTR_PROBE_TYPE = "com.nxp.mcuxpresso.ide.probe.type"; //$NON-NLS-1$
	public static final String ATTR_PROBE_MANUFACTURER = "com.nxp.mcuxpresso.ide.probe.manufacturer";
	
	public String getProbeName();
	public Image getImage();
	public ILaunchConfigHandler getHandler();
	public Object getInterface();
	public String getProbeSerial();
	public String getProbeType();
	/**
	 * Return the probe manufacturer.
	 * 
	 * @return the probes manufacturer
	 */
	public String getProbeManufacturer();
	
	public void saveState(boolean saveState);
	
	public boolean isSaveState();
	
	/**
	 * Returns whether or not this probe supports NonStop
	 * @return true if NonStop is supported
	 */
	public boolean hasNonStop();
	
	/**
	 * Set system to debug using NonStop
	 * @param nonStop - non stop mode
	 */
	public void setNonStop(boolean nonStop);
	
	/**
	 * @return true if probe is in NonStop mode
	 */
	public boolean isNonStop();
	} // end  it::IDebugProbe

/*
 * Reuses all Redlink behaviour from RedlinkData and adds only a fixed probe name for
 * IRedlinkData2.
 */
package com.fenvavio.debugcommon.emulator.common;

import com.fenvavio.debugcommon.IRedlinkData2;

/**
 * Implementation for Redlink2
 *
 */
public class RedlinkData2 extends RedlinkData implements IRedlinkData2 {
	/* (non-Javadoc)
	 * @see com.fenvavio.debugcommon.IRedlinkData2#getProbeName()
	 */
	@Override
	public String getProbeName() {
		return "LPC-Link2";
	}
}

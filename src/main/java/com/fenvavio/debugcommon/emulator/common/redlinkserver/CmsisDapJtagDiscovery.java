/*
 * Adds nothing to RedlinkServerJtagDiscovery, giving CmsisDapEmuHandler a distinct discovery type
 * bound to itself.
 */
package com.fenvavio.debugcommon.emulator.common.redlinkserver;

import com.fenvavio.debugcommon.emulator.TargetDiscovery;

@SuppressWarnings("nls")
public class CmsisDapJtagDiscovery extends RedlinkServerJtagDiscovery
{

	public CmsisDapJtagDiscovery(TargetDiscovery targetDiscovery, RedlinkServerEmuHandler handler)
	{
		super(targetDiscovery, handler);
	}
}

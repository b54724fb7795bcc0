/*
 * A no-op IFlashCommandOverride whose buildCommand always returns null.
 */
package com.fenvavio.debugcommon.flash;

public class FlashCommandOverrideAdapter implements IFlashCommandOverride {
	
	@Override
	public String buildCommand(String cmd, AbstractFlashWorkItem.FlashInfo flashInfo) {
		return null;
	}
}

/*
 * Declares the hook that lets a contributed implementation replace the flash command generated for
 * a file.
 */
package com.fenvavio.debugcommon.flash;

public interface IFlashCommandOverride {

	/**
	 *   IFlashCommandOverride.buildCommand allows for the default actions for flashing command generation to be overridden
	 *   to support custom implementations.
	 */
	String buildCommand(final String command, final AbstractFlashWorkItem.FlashInfo flashInfo);
	
}

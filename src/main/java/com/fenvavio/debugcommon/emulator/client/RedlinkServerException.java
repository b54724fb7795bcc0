/*
 * Checked exception that carries only a message string.
 */
package com.fenvavio.debugcommon.emulator.client;

public class RedlinkServerException extends Exception {

	private static final long serialVersionUID = -5495249675424780582L;

	public RedlinkServerException(String message) {
		super(message);
	}

}

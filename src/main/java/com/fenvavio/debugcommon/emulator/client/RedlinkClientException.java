/*
 * Checked exception that carries only a message string to whoever catches it.
 */
package com.fenvavio.debugcommon.emulator.client;

public class RedlinkClientException extends Exception {
	
	private static final long serialVersionUID = 5008684770560839063L;

	public RedlinkClientException (String message) {
		super(message);
	}
}

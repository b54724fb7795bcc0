/*
 * Checked exception type whose constructors only pass their message, cause and suppression or
 * stack-trace flags straight to Exception, adding no state or behaviour of its own.
 */
package com.fenvavio.debugcommon.exceptions;

public class MICRTException extends Exception {

	private static final long serialVersionUID = -5857443517357189941L;

	public MICRTException() {
		super();
	}

	public MICRTException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public MICRTException(String message, Throwable cause) {
		super(message, cause);
	}

	public MICRTException(String message) {
		super(message);
	}

	public MICRTException(Throwable cause) {
		super(cause);
	}

}

/*
 * Checked exception for an invalid flash option: it carries the message to show and the control
 * that holds the invalid value, so the form can mark that control.
 */
package com.fenvavio.debugcommon.exceptions;

import org.eclipse.swt.widgets.Control;

public class FlashDialogException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The control holding the invalid value; may be null before the control is created */
	private final Control control;

	public FlashDialogException(String message, Control control) {
		super(message);
		this.control = control;
	}

	public Control getControl() {
		return control;
	}
}

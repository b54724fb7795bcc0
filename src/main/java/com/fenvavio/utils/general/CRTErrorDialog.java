/*
 * Error dialog whose mask chooses its buttons rather than the severities shown: bit 1 (value 1)
 * gives OK, bit 2 (value 2) gives Cancel; the first button given is the default. The status is
 * always shown, whatever its severity, with the usual Details button.
 */
package com.fenvavio.utils.general;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class CRTErrorDialog extends ErrorDialog {

	/** Button mask bits */
	public static final int OK = 1;
	public static final int CANCEL = 2;

	private final int buttonMask;

	public CRTErrorDialog(Shell parentShell, String dialogTitle, String message, IStatus status, int buttonMask) {
		super(parentShell, dialogTitle, message, status,
				IStatus.OK | IStatus.INFO | IStatus.WARNING | IStatus.ERROR | IStatus.CANCEL);
		this.buttonMask = buttonMask;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		if ((buttonMask & OK) != 0) {
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		}
		if ((buttonMask & CANCEL) != 0) {
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, (buttonMask & OK) == 0);
		}
		createDetailsButton(parent);
	}
}

/*
 * Small SWT/JFace helpers shared by the plug-in's dialogs.
 */
package com.fenvavio.utils.gui;

import org.eclipse.jface.dialogs.IDialogConstants;

public class SWTUtils {

	/**
	 * @return The labels of the OK and Cancel buttons, in that order
	 */
	public static String[] getOKCancelText() {
		return new String[] { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL };
	}
}

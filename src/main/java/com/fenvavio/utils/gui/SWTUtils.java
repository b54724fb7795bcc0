/*
 * Static helpers for building SWT screens.
 */
package com.fenvavio.utils.gui;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SWTUtils {

	/**
	 * @return A new composite that fills the parent, laid out in this many columns
	 */
	public static Composite createStandardComposite(Composite parent, int numColumns) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(numColumns, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		return composite;
	}

	/**
	 * @return The labels of the OK and Cancel buttons, in that order
	 */
	public static String[] getOKCancelText() {
		return new String[] { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL };
	}

	/**
	 * Gives the control grid data of this style that spans this many columns.
	 */
	public static void setLayoutData(Control control, int span, int gridDataStyle) {
		GridData data = new GridData(gridDataStyle);
		data.horizontalSpan = span;
		control.setLayoutData(data);
	}
}

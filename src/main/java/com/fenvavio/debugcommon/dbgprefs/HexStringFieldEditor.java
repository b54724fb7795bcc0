/*
 * A string field editor that accepts a hexadecimal number, with or without 0x, or nothing.
 */
package com.fenvavio.debugcommon.dbgprefs;

import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;

public class HexStringFieldEditor extends StringFieldEditor {

	public HexStringFieldEditor(String name, String labelText, Composite parent) {
		super(name, labelText, parent);
		setEmptyStringAllowed(true);
		setErrorMessage(labelText + " must be a hexadecimal number"); //$NON-NLS-1$
	}

	@Override
	protected boolean doCheckState() {
		return getStringValue().trim().matches("((0[xX])?[0-9a-fA-F]+)?"); //$NON-NLS-1$
	}
}

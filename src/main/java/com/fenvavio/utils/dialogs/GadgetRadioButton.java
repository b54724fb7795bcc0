/*
 * A radio button of a GadgetDialog; the buttons of one group exclude each other. Its value is
 * "true" or "false".
 */
package com.fenvavio.utils.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class GadgetRadioButton extends GadgetData {

	private Button button;

	public GadgetRadioButton(String name, int style, String label) {
		super(name, style, label, null, Boolean.FALSE.toString());
	}

	@Override
	protected void createControl(Composite parent) {
		button = new Button(parent, style | SWT.RADIO);
		button.setText(label);
		button.setSelection(Boolean.parseBoolean(value));
		button.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));
	}

	@Override
	protected void save() {
		value = Boolean.toString(button.getSelection());
	}
}

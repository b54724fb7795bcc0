/*
 * A labelled text field of a GadgetDialog.
 */
package com.fenvavio.utils.dialogs;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class GadgetText extends GadgetData {

	private Text text;

	public GadgetText(String name, int style, String label, String tooltip, String value) {
		super(name, style, label, tooltip, value);
	}

	/**
	 * This form has no tooltip and no initial value, so the field opens empty.
	 */
	public GadgetText(String name, int style, String label) {
		this(name, style, label, null, null);
	}

	/**
	 * With a null name, findName never matches this gadget, so callers must keep the gadget itself
	 * to read its value.
	 */
	public GadgetText(int style, String label, String tooltip, String value) {
		this(null, style, label, tooltip, value);
	}

	@Override
	protected void createControl(Composite parent) {
		createLabel(parent);
		text = new Text(parent, style);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// A null value shows as an empty field, so after OK, save() stores "" rather than null.
		text.setText(value == null ? "" : value); //$NON-NLS-1$
		setTooltip(text);
	}

	@Override
	protected void save() {
		// The dialog calls this only on OK; after Cancel the value stays as it was passed in.
		value = text.getText();
	}
}

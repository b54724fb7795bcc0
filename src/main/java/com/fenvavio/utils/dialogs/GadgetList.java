/*
 * A labelled list of lines in a GadgetDialog; its value is the selected line.
 */
package com.fenvavio.utils.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

public class GadgetList extends GadgetData {

	private final String[] values;
	private List list;

	/**
	 * The value starts null, and the list opens with no line selected.
	 */
	public GadgetList(String name, int style, String label, String tooltip, String[] values) {
		super(name, style, label, tooltip, null);
		this.values = values;
	}

	@Override
	protected void createControl(Composite parent) {
		createLabel(parent);
		// SWT.SINGLE is added to the caller's style so that at most one line can be selected,
		// which lets save() read only index 0.
		list = new List(parent, style | SWT.SINGLE | SWT.V_SCROLL);
		list.setLayoutData(new GridData(GridData.FILL_BOTH));
		list.setItems(values);
		setTooltip(list);
	}

	@Override
	protected void save() {
		// With no selection the value becomes null; otherwise it is the chosen line, e.g. items
		// {"a","b"} with "b" selected gives "b".
		value = list.getSelectionCount() == 0 ? null : list.getSelection()[0];
	}
}

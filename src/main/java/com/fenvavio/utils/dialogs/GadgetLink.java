/*
 * Explanatory text of a GadgetDialog, across both columns.
 */
package com.fenvavio.utils.dialogs;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

public class GadgetLink extends GadgetData {

	/**
	 * Unlike GadgetText, style comes before name here; the text becomes the gadget's label and its
	 * value stays null.
	 */
	public GadgetLink(int style, String name, String text, String tooltip) {
		super(name, style, text, tooltip, null);
	}

	@Override
	protected void createControl(Composite parent) {
		Link link = new Link(parent, style);
		link.setText(label);
		// The link spans both grid columns and has no label, because createLabel is not called.
		link.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));
		setTooltip(link);
	}

	/**
	 * There is nothing to save, so getValue() keeps returning null.
	 */
	@Override
	protected void save() {
	}
}

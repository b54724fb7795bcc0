/*
 * Group marker of a GadgetDialog: a title opens a group box that holds the following gadgets,
 * the title-less form closes it.
 */
package com.fenvavio.utils.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class GadgetGroup extends GadgetData {

	/** Opens a group with this title */
	public GadgetGroup(String title) {
		super(null, SWT.NONE, title, null, null);
	}

	/** Closes the open group */
	public GadgetGroup() {
		this(null);
	}

	public boolean isClosing() {
		return label == null;
	}

	@Override
	protected void createControl(Composite parent) {
		// The dialog makes the group box itself
	}

	@Override
	protected void save() {
	}
}

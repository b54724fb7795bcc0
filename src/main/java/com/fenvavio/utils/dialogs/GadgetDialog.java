/*
 * A dialog with a title and a message that shows one control for each gadget, in array order,
 * inside the group boxes that GadgetGroup markers open and close. OK writes the values back into
 * the gadgets.
 */
package com.fenvavio.utils.dialogs;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class GadgetDialog extends TitleAreaDialog {

	private final String title;
	private final String message;
	private GadgetData[] data = new GadgetData[0];

	public GadgetDialog(Shell parentShell, String title, String message) {
		super(parentShell);
		this.title = title;
		this.message = message;
	}

	public void setData(GadgetData[] data) {
		this.data = data;
	}

	public GadgetData[] getData() {
		return data;
	}

	/**
	 * @return The value of the gadget of this name, or null when there is none
	 */
	public static String getValue(String name, GadgetData[] data) {
		GadgetData gadget = GadgetData.findName(name, data);
		return gadget == null ? null : gadget.getValue();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText(title);
		setTitle(title);
		setMessage(message);
		Composite area = (Composite) super.createDialogArea(parent);
		Composite top = new Composite(area, SWT.NONE);
		top.setLayout(new GridLayout(2, false));
		top.setLayoutData(new GridData(GridData.FILL_BOTH));
		Composite current = top;
		for (GadgetData gadget : data) {
			if (gadget instanceof GadgetGroup group) {
				current = top;
				if (!group.isClosing()) {
					Group box = new Group(top, SWT.NONE);
					box.setText(group.label);
					box.setLayout(new GridLayout(2, false));
					box.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));
					current = box;
				}
			} else {
				gadget.createControl(current);
			}
		}
		return area;
	}

	@Override
	protected void okPressed() {
		for (GadgetData gadget : data) {
			gadget.save();
		}
		super.okPressed();
	}
}

/*
 * A labelled file-name field of a GadgetDialog with a Browse button that looks in one directory;
 * its value is the bare file name.
 */
package com.fenvavio.utils.dialogs;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

public class GadgetFilenameOnlyBrowse extends GadgetData {

	private final String[] filters;
	private final String directory;
	private Text text;

	public GadgetFilenameOnlyBrowse(String name, String label, String tooltip, String[] filters, String value, String directory) {
		super(name, SWT.BORDER, label, tooltip, value);
		this.filters = filters;
		this.directory = directory;
	}

	/** The flag is taken for the callers that pass it; it changes nothing here */
	public GadgetFilenameOnlyBrowse(String name, String label, String tooltip, String[] filters, String value, String directory, boolean flag) {
		this(name, label, tooltip, filters, value, directory);
	}

	@Override
	protected void createControl(Composite parent) {
		createLabel(parent);
		Composite row = new Composite(parent, SWT.NONE);
		row.setLayout(new GridLayout(2, false));
		row.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		text = new Text(row, style);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		text.setText(value == null ? "" : value); //$NON-NLS-1$
		setTooltip(text);
		Button browse = new Button(row, SWT.PUSH);
		browse.setText("Browse..."); //$NON-NLS-1$
		browse.addListener(SWT.Selection, e -> {
			FileDialog dialog = new FileDialog(row.getShell(), SWT.OPEN);
			dialog.setFilterPath(directory);
			dialog.setFilterExtensions(filters);
			String file = dialog.open();
			if (file != null) {
				text.setText(new File(file).getName());
			}
		});
	}

	@Override
	protected void save() {
		value = text.getText();
	}
}

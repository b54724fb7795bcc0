/*
 * Lists launch configuration types by name in a single-selection list and records the chosen type
 * in selected, which getSelected returns after the dialog closes. The widgets are built in
 * createDialogArea, but the list is filled in createButtonsForButtonBar. That order matters
 * because the OK button exists only once the button bar has been created, and its enabled state
 * depends on the item count. A single click selects a type, and a double click selects it and
 * confirms.
 */
package com.fenvavio.debugcommon.ui;

import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class LaunchConfigSelectionDialog extends TitleAreaDialog {
	
	/**
	 * List positions match indexes in this array, which handleSelection relies on.
	 */
	ILaunchConfigurationType[] types;
	ILaunchConfigurationType selected;
	private List list;
	private ScrolledForm form;

	public LaunchConfigSelectionDialog(Shell parentShell, ILaunchConfigurationType[] types) {
		super(parentShell);
		this.types = types;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// Must run after super, since initializeWidgets enables or disables the OK button that
		// super has just created.
		initializeWidgets();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite main = (Composite) super.createDialogArea(parent);
		FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		form = toolkit.createScrolledForm(main);
		form.addDisposeListener(e -> toolkit.dispose());
		toolkit.decorateFormHeading(form.getForm());
		form.setLayout(new GridLayout());
		form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		form.setText("Launch Configuration Selection");
		Composite body = form.getBody();
		body.setLayout(new GridLayout());
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Three equal columns, which the list spans completely.
		Composite comp = toolkit.createComposite(form.getBody(), SWT.NONE);

		GridLayout layout = new GridLayout();
		layout.makeColumnsEqualWidth = true;
		layout.numColumns = 3;
		layout.verticalSpacing = 10;
		comp.setLayout(layout);
		comp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.FILL_BOTH));
		comp.setFont(parent.getFont());
		SelectionAdapter selectionAdapter = new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent se) {
				handleSelection(se.widget, true);
			}

			@Override
			public void widgetSelected(SelectionEvent se) {
				handleSelection(se.widget, false);
			}
		};

		list = new List(comp, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
		// The helper applies a horizontal-fill span of 3; the size hints are then added and the
		// same data is set again.
		GridData gd = setLayoutData(list, 3);
		gd.heightHint = 100;
		gd.widthHint = 350;
		list.setLayoutData(gd);
		list.addSelectionListener(selectionAdapter);
		return comp;
	}
	
	public ILaunchConfigurationType getSelected() {
		return selected;
	}

	private void handleSelection(Widget widget, boolean pressOK) {
		if (widget == list) {
			int index = list.getSelectionIndex();
			// An index of -1 means nothing is selected, so the previous choice is kept.
			if(index == -1) {
				return;
			}
			// Safe to map directly because initializeWidgets adds names in array order.
			selected = types[index];
			Button okButton = getButton(IDialogConstants.OK_ID);
			okButton.setEnabled(true);
			if (pressOK) {
				this.okPressed();
			}

		}
	}

	private void initializeWidgets() {
		setTitle("Launch Configuration Selection");
		for (ILaunchConfigurationType type : types) {
			list.add(type.getName());
		}
		// Preselects the first type. For example, four types give the message "4 Launch
		// configurations found. Select one" with types[0] selected, while an empty array leaves
		// selected null and OK disabled.
		list.select(0);
		selected = types.length > 0 ? types[0] : null;
		
		int items = list.getItemCount();
		if (items > 0) {
			// No message is set when the list is empty.
			setMessage(String.format("%d Launch configurations found. Select one", items));
		}
		Button okButton = getButton(IDialogConstants.OK_ID);
		okButton.setEnabled(items > 0);
	}

	/**
	 * Returns the data object so the caller can add hints to it.
	 */
	private GridData setLayoutData(Control control, int columns) {
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = columns;
		control.setLayoutData(gd);
		return gd;
	}
	
	@Override
	protected boolean isResizable() {
		return true;
	}
}

/*
 * Shows tab-separated text rows in a four-column checkbox table and lets the user check exactly
 * one row, whose full string is kept in selectedEntry. The label provider splits each row on the
 * separator for column text. It also uses the fourth field to pick an icon for the first column by
 * matching that field against the type names of registered launch configuration handlers. OK is
 * enabled only while exactly one row is checked, and an error message is shown otherwise. The
 * table is filled from createButtonsForButtonBar so that the OK button exists when its state is
 * first set.
 */
package com.fenvavio.debugcommon.ui;

import com.fenvavio.debugcommon.emulator.NXPLaunchConfigUtils;
import com.fenvavio.debugcommon.interfaces.ILaunchConfigHandler;
import com.fenvavio.utils.general.Reporter;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class TabListSelectionDialog extends TitleAreaDialog {
	private static final String DEFAULT_SEPARATOR = "\t"; //$NON-NLS-1$
	/**
	 * Column headers, in the same order as the fields in each row string.
	 */
	private String[] properties = {"Name", "Image to Debug", "Location", "Launch Type"};
	/**
	 * Index of the launch type field within a split row.
	 */
	private final int COLUMN_LAUNCH_TYPE = 3;
	/**
	 * Relative column widths, one per header; the loop in createTableViewer indexes both arrays
	 * together.
	 */
	private int[] columnWeights = {20, 20, 25, 25};
	
	public class ContentProvider implements IStructuredContentProvider {
		@Override
		public void dispose() {		
		}
		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {			
		}
		@Override
		public Object[] getElements(Object inputElement) {
			// Only a String[] input is supported; any other input yields no elements.
			if(inputElement instanceof String[]) {
				return (String[])inputElement;
			}
			return null;
		}
	}

	public class LabelProvider implements ITableLabelProvider {
		@Override
		public void addListener(ILabelProviderListener listener) {		
		}
		@Override
		public void dispose() {
		}
		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}
		@Override
		public void removeListener(ILabelProviderListener listener) {		
		}
		@Override
		public Image getColumnImage(Object element, int columnIndex) {

			// An icon is shown only in the first column.
			if (columnIndex == 0 && element instanceof String) {
				String[] entries = splitEntry((String) element);

				// A row must have at least four fields; for example "a\tb\tc\tX" splits into four
				// and X is matched against the handler type names.
				if (entries.length > COLUMN_LAUNCH_TYPE) {
					String type = entries[COLUMN_LAUNCH_TYPE];

					List<ILaunchConfigHandler> handlers = NXPLaunchConfigUtils
							.getExtensions();
					for (ILaunchConfigHandler handle : handlers) {
						// A failing handler is logged and the loop moves on to the next one, so
						// one bad extension does not block the icon.
						try {
							if (type != null && handle.getType() != null
									&& type.equals(handle.getType().getName())) {
								return handle.getProbeImage();
							}
						} catch (Exception e) {
							Reporter.log(e);
						}
					}
				}
			}
			return null;
		}
		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof String) {
				String[] entries = splitEntry((String) element);
				// Short rows leave trailing columns blank; for example "a\tb" fills columns 0 and
				// 1 and returns null for 2 and 3.
				if(entries.length > columnIndex) {
					return entries[columnIndex];
				}
			}
			return null;
		}

	}

	/**
	 * Used when the constructor receives a null title.
	 */
	private String dialogTitle = "List Selection"; //$NON-NLS-1$

	private String dialogMessage = null;

	private final String columnSeparator = DEFAULT_SEPARATOR;
	private CheckboxTableViewer tableViewer;
	private String selectedEntry = null;
	private final String tableEntries[];
	private ScrolledForm form;
	
	public TabListSelectionDialog(Shell parentShell, String title, String message, String[] entries) {
		super(parentShell);
		// Adds resizing so the weighted columns can widen with the window.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		
		if(title != null) {
			dialogTitle = title;
		}
		
		dialogMessage = message;
		tableEntries = entries;

	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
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
		Composite comp = toolkit.createComposite(form.getBody(), SWT.NONE);

		comp.setFont(parent.getFont());

		TableColumnLayout tableLayout = new TableColumnLayout();
		comp.setLayout(tableLayout);
		// TableColumnLayout shares the width among the columns by the weights set in
		// createTableViewer.
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	
		createTableViewer(comp, tableLayout);
		
		return comp;
	}

	private void createTableViewer(Composite comp, TableColumnLayout tableLayout) {
		
		tableViewer = CheckboxTableViewer.newCheckList(comp, SWT.BORDER
				| SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE);
		tableViewer.setUseHashlookup(true);
		Table table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		tableViewer.setColumnProperties(properties);
		
		
		for(int i = 0; i < properties.length; ++i) {
			String columnProperty = properties[i];
			TableViewerColumn tvc = new TableViewerColumn(tableViewer, SWT.NONE);
			TableColumn column = tvc.getColumn();
			column.setText(columnProperty);
			column.setResizable(true);
			column.setMoveable(false);
			// Each weight is a share of the total, which is 90 here; for example the first column
			// gets 20/90 of the width.
			tableLayout.setColumnData(column, new ColumnWeightData(columnWeights[i], true));
		}
		tableViewer.setLabelProvider(new LabelProvider());
		tableViewer.setContentProvider(new ContentProvider());
		// Every row starts unchecked, so OK is initially disabled.
		tableViewer.setCheckStateProvider(new ICheckStateProvider() {

			@Override
			public boolean isChecked(Object element) {
				return false;
			}

			@Override
			public boolean isGrayed(Object element) {
				return false;
			}
		});
		tableViewer.addCheckStateListener(new ICheckStateListener() {

			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				if (event.getChecked()) {
					// Checking a row unchecks every other row, which keeps the single-check rule;
					// unchecking clears all rows and the stored entry.
					tableViewer.setCheckedElements(new Object[] { event.getElement() });
					selectedEntry = (String) event.getElement();
				}
				else {
					tableViewer.setAllChecked(false);
					selectedEntry = null;
				}
				// Recomputed after every change, so the button and error message always match the
				// checked count.
				setOKButtonState();
			}

		});
	}

	private void initializeWidgets() {
		setTitle(dialogTitle);
		setMessage(dialogMessage);
		setInput();

	}


	public void setInput() {
		// Needs the viewer and the OK button to exist, so it must run only after the dialog
		// contents have been created.
		tableViewer.setInput(tableEntries);
		setOKButtonState();
	}
	
	private void setOKButtonState() {
		Button okButton = getButton(IDialogConstants.OK_ID);
		Object[] checked = tableViewer.getCheckedElements();
		// Enabled only for exactly one checked row; zero checked rows, as after input is set,
		// gives the error message.
		okButton.setEnabled(checked.length == 1);
		if (okButton.isEnabled()) {
			setErrorMessage(null);
		} else {
			setErrorMessage("No entries selected. Make a selection before continuing");
		}
	}

	public String getSelectedEntry() {
		return selectedEntry;
	}

	protected String getColumnSeparator() {
		return columnSeparator;
	}

	protected String[] splitEntry(String entry) {
		// String.split takes a regular expression and drops trailing empty fields, so "a\tb\t\t"
		// yields only two entries.
		return entry.split(getColumnSeparator());
	}


	@Override
	protected boolean isResizable() {
		return true;
	}


}

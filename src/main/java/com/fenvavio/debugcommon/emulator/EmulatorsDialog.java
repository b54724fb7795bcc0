/*
 * A modal dialog that lists emulators in a four-column table and reports the user's choice as an
 * EmulatorsDialogResult. createDialogArea builds the table, the search buttons and the optional
 * save-state checkbox. The button-bar hook then fills the table and sets the OK state, because the
 * OK button only exists at that point. Every widget event goes to handleSelection, which updates
 * the shared fields fSelectedEmulator, fSaveState and fSearchAll and may close the dialog with
 * okPressed. Callers read getResult after OK, or getCancelResult for a fixed cancel outcome.
 */
package com.fenvavio.debugcommon.emulator;

import com.fenvavio.utils.gui.SWTUtils;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;

public class EmulatorsDialog extends TitleAreaDialog {

	/**
	 * Column type codes that EmusLabelProvider uses to pick which Emus getter fills a cell; they
	 * do not depend on the column's position in the table.
	 */
	private static final int COLUMN_EMU_NAME = 1;
	private static final int COLUMN_NAME = 2;
	private static final int COLUMN_SHORT_NAME = 3;
	private static final int COLUMN_ADDITIONAL = 4;
	private static final int COLUMN_MANUFACTURER = 5;

	/**
	 * Pairs a column property name with its header title, pixel width and type code.
	 */
	private class ColumnInfo {
		ColumnInfo(String name, String title, int size, int type) {
			this.name = name;
			this.title = title;
			this.size = size;
			this.type = type;
		}

		String name;
		String title;
		int size;
		int type;
	}

	private static final String PROP_EMU_NAME = "emuname";
	private static final String PROP_SHORTNAME = "shortname";
	private static final String PROP_NAME = "name";
	private static final String PROP_MANUFACTURER = "manufacturer";

	private TableViewer tableViewer;

	/**
	 * The order here is the left-to-right column order, because createDialogArea creates column i
	 * from entry i and createTableViewer registers the names in the same order, so
	 * getColumnType(int) can resolve a table column index.
	 */
	private final ColumnInfo[] columnInfo = {new ColumnInfo(PROP_EMU_NAME, Messages.getString("EmulatorsDialog.10"), 125, COLUMN_EMU_NAME), //$NON-NLS-1$
			new ColumnInfo(PROP_NAME, Messages.getString("EmulatorsDialog.11"), 125, COLUMN_NAME), //$NON-NLS-1$
			new ColumnInfo(PROP_SHORTNAME, Messages.getString("EmulatorsDialog.12"), 100, COLUMN_SHORT_NAME), //$NON-NLS-1$
			new ColumnInfo(PROP_MANUFACTURER, Messages.getString("EmulatorsDialog.13"), 150, COLUMN_MANUFACTURER), //$NON-NLS-1$
	}; 

	private final static String EMPTY_STRING = ""; //$NON-NLS-1$

	/**
	 * Emulators shown in the table; never null after construction, because a null argument is
	 * replaced by an empty array.
	 */
	private Emus[] fEmulatorList;
	/**
	 * Index into fEmulatorList of the chosen row, or an EmulatorsDB sentinel; it stays
	 * NO_EMULATORS until a row or button changes it.
	 */
	private int fSelectedEmulator = EmulatorsDB.NO_EMULATORS;
	private boolean fSaveState;
	/**
	 * Set by the search-all button shown when emulator details were given, and handed back through
	 * the dialog result.
	 */
	private boolean fSearchAll;

	// Dialog text
	private String fTargetName;
	private String fEmuDetails;
	private boolean fShowSaveState;

	// Buttons
	private Button saveStateCheckbox;
	private Button searchAllRadio;
	private Button searchAgainRadio;
	private Button searchAllButton;

	/**
	 * Create dialog to select emulator
	 * 
	 * @param shell Parent shell
	 * @param emArray array of emulators to select from
	 * @param targetName Name of target
	 * @param emuDetails string containing details of emulator to connect to
	 * @param showSaveState show save state checkbox
	 */
	public EmulatorsDialog(Shell shell, Emus[] emArray, String targetName, String emuDetails, boolean showSaveState)  {
		super(shell);
		// The title names emuDetails when present, otherwise the target name, and falls back to an
		// empty string when both are null.
		fTargetName = String.format(Messages.getString("EmulatorsDialog.0"), emuDetails!=null?emuDetails:(targetName!=null?targetName:"")); //$NON-NLS-1$
		fEmulatorList = (emArray==null)?new Emus[0]:emArray;
		fEmuDetails = emuDetails;
		fShowSaveState = showSaveState;
		// The save-state checkbox starts ticked whenever it is shown.
		fSaveState = showSaveState;
		fSearchAll = false;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// initializeWidgets must come after super, because it reads getButton(Dialog.OK), which
		// does not exist until the button bar is built; createDialogArea has already run by then,
		// so tableViewer is ready.
		initializeWidgets();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite comp = (Composite)super.createDialogArea(parent);

		// Listener handling user interaction with list items
		SelectionAdapter listener = new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				handleSelection(e.widget, true);
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				handleSelection(e.widget, false);
			}
		};

		// Three equal-width grid columns; the table, the button group and the checkbox each span
		// all of them, so they stack vertically.
		int nColumns = 3;

		// Create a composite to hold the table and the group
		Composite tableComp = new Composite(comp, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.makeColumnsEqualWidth = true;
		layout.numColumns = nColumns;
		layout.verticalSpacing = 10;
		tableComp.setLayout(layout);
		GridData gdata = new GridData(GridData.FILL_BOTH);
		tableComp.setLayoutData(gdata);
		tableComp.setFont(parent.getFont());

		// Create a table containing available emulators
		Table table = new Table(tableComp, SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.SINGLE);
		// setLayoutData returns the span-all FILL_HORIZONTAL data so the size hints below can be
		// added to it.
		GridData tableData = setLayoutData(table, nColumns);
		tableData.heightHint = 100;
		tableData.widthHint = 350;
		table.setLayoutData(tableData);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		//Initialise the table contents
		createTableViewer(table);

		//Initialise the table headers contents
		for (int i = 0; i < columnInfo.length; i++) {
			TableColumn column = new TableColumn(table, SWT.LEFT, i);
			column.setText(columnInfo[i].title);
			column.setWidth(columnInfo[i].size);
		}

		// A single click fires widgetSelected, while a double-click or Enter fires
		// widgetDefaultSelected, which also closes the dialog with OK.
		table.addSelectionListener(listener);

		// Create a group to hold the search buttons
		Group btnGroup = new Group(tableComp, SWT.NONE);
		btnGroup.setText(Messages.getString("EmulatorsDialog.14")); //$NON-NLS-1$
		SWTUtils.setLayoutData(btnGroup, nColumns, GridData.FILL_HORIZONTAL);
		GridLayout glayout = new GridLayout();
		glayout.makeColumnsEqualWidth = true;
		glayout.numColumns = 2;
		glayout.verticalSpacing = 10;
		btnGroup.setLayout(glayout);
		btnGroup.setFont(tableComp.getFont());

		// A button for performing a new search for all available emulators
		if (fEmuDetails == null) {
			searchAllButton = new Button(btnGroup, SWT.PUSH);
			searchAllButton.setText(Messages.getString("EmulatorsDialog.15")); //$NON-NLS-1$
			searchAllButton.setToolTipText(Messages.getString("EmulatorsDialog.16")); //$NON-NLS-1$
			searchAllButton.addSelectionListener(listener);
		} else {
			// Buttons for choosing whether to try and connect to the same emulator as previously, or perform a new search
			// for all available emulators
			searchAgainRadio = new Button(btnGroup, SWT.PUSH);
			searchAgainRadio.setText(String.format(Messages.getString("EmulatorsDialog.17"), fEmuDetails)); //$NON-NLS-1$
			searchAgainRadio.setToolTipText(String.format(Messages.getString("EmulatorsDialog.18"), fEmuDetails)); //$NON-NLS-1$
			searchAgainRadio.addSelectionListener(listener);
			searchAllRadio = new Button(btnGroup, SWT.PUSH);
			searchAllRadio.setText(Messages.getString("EmulatorsDialog.19")); //$NON-NLS-1$
			searchAllRadio.setToolTipText(Messages.getString("EmulatorsDialog.20")); //$NON-NLS-1$
			searchAllRadio.addSelectionListener(listener);
		}
		// Sets the initial enabled state; fSelectedEmulator is still NO_EMULATORS here, so the
		// retry and search-all buttons start enabled.
		setSearchButtons();

		// The checkbox appears only when it was requested and there are no previous emulator
		// details; otherwise fSaveState keeps its constructor value.
		if (fShowSaveState & (fEmuDetails == null)) {
			// Check box to save the selection state
			saveStateCheckbox = new Button(tableComp, SWT.CHECK);
			saveStateCheckbox.setText(Messages.getString("EmulatorsDialog.21")); //$NON-NLS-1$
			saveStateCheckbox.setSelection(fSaveState);
			saveStateCheckbox.addSelectionListener(listener);
			SWTUtils.setLayoutData(saveStateCheckbox, nColumns, GridData.FILL_HORIZONTAL);
		}

		return tableComp;
	}

	// Initialise the content and labels providers for the table widget
	private void createTableViewer(Table table) {
		tableViewer = new TableViewer(table);
		// Hash lookup lets the viewer map Emus elements to table items without a linear scan.
		tableViewer.setUseHashlookup(true);

		// Setup array of column properties
		String[] columnProps = new String[columnInfo.length];
		for (int i = 0; i < columnProps.length; i++)
			columnProps[i] = columnInfo[i].name;
		tableViewer.setColumnProperties(columnProps);

		tableViewer.setLabelProvider(new EmusLabelProvider(this));
		tableViewer.setContentProvider(new EmusContentProvider());
	}

	/**
	 * @return Returns result when cancel is chosen.
	 */
	public EmulatorsDialogResult getCancelResult() {
		// A fixed outcome for cancel: the CANCEL_EMULATOR index, save state false and searchAll
		// true, whatever the user clicked before.
		return new EmulatorsDialogResult(EmulatorsDB.CANCEL_EMULATOR, false, true);
	}

	/**
	 * @return Returns the type of the element in the column at the given index.
	 */
	public int getColumnType(int index) {
		// index is a table column index, valid from 0 to columnInfo.length - 1; a larger value
		// throws ArrayIndexOutOfBoundsException.
		return columnInfo[index].type;
	}

	/**
	 * @return Returns the type of the element in the named column.
	 */
	public int getColumnType(String columnName) {
		// Linear search by property name; returns -1 when no column has that name.
		for (int i = 0; i < columnInfo.length; i++)
			if (columnInfo[i].name.equals(columnName))
				return columnInfo[i].type;
		return -1;
	}

	/**
	 * @return Returns the result of the dialog - the selected emulator
	 */
	public EmulatorsDialogResult getResult() {
		// A snapshot of the current fields; after OK, fSelectedEmulator holds a row index, or
		// NO_EMULATORS if the plain search-all button closed the dialog.
		return new EmulatorsDialogResult(getSelectionIndex(), getSaveState(), getSearchAllState());
	}

	private boolean getSaveState() {
		return fSaveState;
	}

	private boolean getSearchAllState() {
		return fSearchAll;
	}

	private int getSelectionIndex() {
		return fSelectedEmulator;
	}

	private void handleSelection(Widget selected, boolean isDefaultSelection) {
		boolean handled = false;

		// The selected row is matched back to its index by reference identity, not equals, so it
		// must be the same Emus object that is in fEmulatorList; with no match the previous index
		// is kept.
		if (selected == tableViewer.getTable()) {
			Emus emulator = null;
			TableItem[] items = tableViewer.getTable().getSelection();
			if (items.length > 0)
				emulator = (Emus)items[0].getData();

			for (int i = 0; i < fEmulatorList.length; i++)
				if (emulator == fEmulatorList[i]) {
					fSelectedEmulator = i;
					break;
				}

			// A DEFAULT_EMULATOR index returns early, leaving the OK button and the search buttons
			// as they were.
			if (fSelectedEmulator == EmulatorsDB.DEFAULT_EMULATOR)
				return;

			getButton(Dialog.OK).setEnabled(true);

			// Example: a double-click on the second of two rows sets fSelectedEmulator to 1,
			// enables OK and closes the dialog straight away.
			if (isDefaultSelection) {
				okPressed();
				handled = true;
			}
		} else if (selected == saveStateCheckbox) {
			// Only records the tick; the dialog stays open and the search buttons are re-evaluated
			// below.
			fSaveState = saveStateCheckbox.getSelection();
		} else if (selected == searchAgainRadio) {
			fSearchAll = false;
			okPressed();
			handled = true;
		} else if (selected == searchAllRadio) {
			fSearchAll = true;
			okPressed();
			handled = true;
		} else if (selected == searchAllButton) {
			// Resetting to NO_EMULATORS tells the caller, through getResult, that no row was
			// chosen and a new search is wanted.
			fSelectedEmulator = EmulatorsDB.NO_EMULATORS;
			okPressed();
			handled = true;
		}

		// If necessary, activate/deactivate search buttons
		if (!handled)
			setSearchButtons();

	}

	private void initializeWidgets() {
		// Initialise the dialog text
		setTitle(fTargetName);
		// Setting the input makes EmusContentProvider hand the array to the viewer, which creates
		// one row per emulator.
		tableViewer.setInput(fEmulatorList);
		final int numEmulators = fEmulatorList.length;
		// With rows present, the message shows the count; with none, an error message appears,
		// naming the emulator from emuDetails when there is one.
		if (numEmulators > 0)
			setMessage(String.format(Messages.getString("EmulatorsDialog.3"), numEmulators, EMPTY_STRING)); //$NON-NLS-1$
		else if (fEmuDetails == null)
			setErrorMessage(Messages.getString("EmulatorsDialog.4")); //$NON-NLS-1$
		else
			setErrorMessage(String.format(Messages.getString("EmulatorsDialog.5"), fEmuDetails)); //$NON-NLS-1$

		// Is there only one available emulator?
		if (tableViewer.getTable().getItemCount() == 1) {
			// A single emulator is pre-selected and passed through handleSelection as a plain
			// selection, so fSelectedEmulator becomes 0 and OK is enabled but not pressed.
			tableViewer.getTable().select(0);
			handleSelection(tableViewer.getTable(), false);
		}
		
		// OK is enabled only when a row is selected; with zero or several emulators it starts
		// disabled until the user picks one.
		getButton(Dialog.OK).setEnabled(tableViewer.getTable().getSelectionIndex() >= 0);

	}

	private GridData setLayoutData(Control component, int nColumns) {
		GridData gdata = new GridData(GridData.FILL_HORIZONTAL);
		gdata.horizontalSpan = nColumns;
		component.setLayoutData(gdata);
		return gdata;
	}

	/**
	 * Retry and search-all are enabled only while fSelectedEmulator equals NO_EMULATORS; both
	 * fields stay null when fEmuDetails was null, hence the checks.
	 */
	private void setSearchButtons() {
		if (searchAgainRadio != null)
			searchAgainRadio.setEnabled(fSelectedEmulator == EmulatorsDB.NO_EMULATORS);
		if (searchAllRadio != null)
			searchAllRadio.setEnabled(fSelectedEmulator == EmulatorsDB.NO_EMULATORS);
	}

	private class EmusContentProvider implements IStructuredContentProvider {

		public void dispose() {}

		public Object[] getElements(Object inputElement) {
			// Returns the dialog's own array as the row elements; any other input gives null.
			if (inputElement instanceof Emus[])
				return (Emus[])inputElement;
			else
				return null;
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}

	}

	private class EmusLabelProvider implements ITableLabelProvider {

		EmulatorsDialog emulatorsDialog;

		public EmusLabelProvider(EmulatorsDialog emulatorsDialog) {
			this.emulatorsDialog = emulatorsDialog;
		}

		public void addListener(ILabelProviderListener listener) {

		}

		public void dispose() {

		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof Emus) {
				Emus emu = (Emus)element;
				// Turns the table column index into a type code through columnInfo, then picks the
				// matching getter; an unknown type returns null.
				switch (emulatorsDialog.getColumnType(columnIndex)) {
					case COLUMN_EMU_NAME:
						return emu.getEmulatorName();
					case COLUMN_NAME:
						return emu.getName();
					case COLUMN_SHORT_NAME:
						return emu.getShortname();
					case COLUMN_ADDITIONAL:
						return emu.getAdditionalParameter();
					case COLUMN_MANUFACTURER:
						return emu.getManufacturer();
					default:
						return null;
				}
			}
			return null;
		}

		/**
		 * Returning false means no property change ever forces a label refresh.
		 */
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {

		}

	}

	/**
	 * Holds the dialog outcome; the private constructor means only this dialog creates instances,
	 * through getResult or getCancelResult.
	 */
	public class EmulatorsDialogResult {
		private int index;
		private boolean saveState;
		private boolean searchAll;

		private EmulatorsDialogResult(int index, boolean saveState, boolean searchAll) {
			this.index = index;
			this.saveState = saveState;
			this.searchAll = searchAll;
		}

		public int getIndex() {
			return index;
		}

		public boolean getSaveState() {
			return saveState;
		}

		public boolean getSearchAll() {
			return searchAll;
		}
	}
}

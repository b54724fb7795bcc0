/*
 * Shows the JTAG entries of a JtagConfig in a checkbox table so the user can make exactly one
 * device active, and also offers ways to pick an entry without showing the dialog. The constructor
 * chooses which columns to show. createDialogArea builds the table viewer, and the title and input
 * are set only once the button bar exists. Checking a row marks that entry active in the shared
 * JtagConfig and unchecks every other row. matchCore compares each entry's core name with the
 * target core: it is used to preselect a row, to warn about a mismatch, and by update to choose an
 * entry without asking.
 */
package com.fenvavio.debugcommon.jtag;

import com.fenvavio.debugcommon.interfaces.IJtagEntry;
import com.fenvavio.utils.gui.GenericColumnSorter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class JtagConfigDialog extends TitleAreaDialog {

	private final String TITLE;

	private final String configTypeName;

	public static final String PROP_TD = "td";
	public static final String PROP_DEVICE = "device";
	public static final String PROP_TAP_ID = "tapid";
	public static final String PROP_NAME = "name";
	public static final String PROP_IRLENGTH = "irlength";
	public static final String PROP_ADDITIONAL = "additional";

	private final JtagConfig jtagConfig;
	private CheckboxTableViewer tableViewer;
	
	private class ColumnInfo {
		String name;
		String title;
		int size;
		int type;
		
		ColumnInfo(final String name, final String title, final int size, final int type) {
			this.name = name;
			this.title = title;
			this.size = size;
			this.type = type;
		}
	}
	
	/**
	 * Array order is the display order. The type number, not the position, identifies a column: 0
	 * Device, 1 TAP Id, 2 Name, 3 IR Len, 4 Scanchain, 5 Details. setOKButtonState passes these
	 * same numbers to IJtagEntry.getText, and getColumnType returns them to callers.
	 */
	private final ColumnInfo[] allColumnInfo = new ColumnInfo[] {
			new ColumnInfo(PROP_DEVICE, "Device", 50, IJtagEntry.TYPE_POS),
			new ColumnInfo(PROP_NAME, "Name", 140, IJtagEntry.TYPE_ID_NAME),
			new ColumnInfo(PROP_TAP_ID, "TAP Id", 75, IJtagEntry.TYPE_ID),
			new ColumnInfo(PROP_IRLENGTH, "IR Len", 45, IJtagEntry.TYPE_IR_LENGTH),
			new ColumnInfo(PROP_ADDITIONAL, "Details", 130, IJtagEntry.TYPE_ADDITIONAL),
			new ColumnInfo(PROP_TD, "Scanchain", 70, IJtagEntry.TYPE_TD)
		};
	
	/**
	 * The subset of columns actually shown, filled in by the constructor; its indexes line up with
	 * the table column indexes and the cell editor indexes.
	 */
	private ColumnInfo[] columnInfo = null;
	private final String target;
	

	public JtagConfigDialog(final Shell shell, final JtagConfig config, final boolean isJtag,
		final String configTypeName, final String targetCore) {
		super(shell);
		this.jtagConfig = config;
		this.target = targetCore;
		this.configTypeName = configTypeName;
		this.TITLE =  String.format("%s Configuration", configTypeName);
		
		// IR length and scanchain columns are only shown for JTAG
		final ArrayList<ColumnInfo> info = new ArrayList<ColumnInfo>();
		for( ColumnInfo i : this.allColumnInfo) {
			// For a non-JTAG configuration, types 3 and 4 are dropped, which leaves four columns:
			// Device, Name, TAP Id and Details.
			if(!isJtag && (i.type == IJtagEntry.TYPE_TD || i.type == IJtagEntry.TYPE_IR_LENGTH)) {
				continue;
			}
			else {
				info.add(i);
			}
		}
		this.columnInfo = info.toArray(new ColumnInfo[info.size ()]);		
	}

	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		super.createButtonsForButtonBar(parent);
		initializeWidgets();
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		final Composite main = (Composite) super.createDialogArea(parent);
		final Composite comp = new Composite(main, SWT.NONE);
		final GridLayout layout = new GridLayout();
		layout.makeColumnsEqualWidth = true;
		layout.numColumns = 3;
		layout.verticalSpacing = 10;
		comp.setLayout(layout);

		comp.setLayoutData(new GridData(GridData.FILL_BOTH));

		comp.setFont(parent.getFont());
		createTableViewer(comp, 3);
		return comp;
	}

	private void createTableViewer(final Composite comp, final int columns) {
		// Checkbox state is kept to a single row by the check-state listener, not by SWT.SINGLE,
		// which only limits the row selection.
		final Table table = new Table(comp, SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION 
				| SWT.CHECK | SWT.SINGLE);

		GridData gd = setLayoutData(table, columns);
		gd.heightHint = 100;
		gd.widthHint = 350;
		table.setLayoutData(gd);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		this.tableViewer = new CheckboxTableViewer(table);
		tableViewer.setUseHashlookup(true);

		final ArrayList<String> columnsList = new ArrayList<String>();
		for(final ColumnInfo i : this.columnInfo) {
			columnsList.add(i.name);
		}
		final String[] columnNames = columnsList.toArray(new String[columnsList.size()]);
		tableViewer.setColumnProperties(columnNames);

		// Only the IR length column is editable
		CellEditor[] editors = new CellEditor[columnNames.length];
		// Each editor slot matches columnInfo by index; a null editor leaves that column
		// read-only, so only the IR length column can be edited.
		for(int i = 0; i<columnNames.length;i++) {
			if(columnInfo[i].type == IJtagEntry.TYPE_IR_LENGTH) {
				editors[i] = new TextCellEditor(tableViewer.getTable());
			}
			else {
				editors[i] = null;
			}
		}
		tableViewer.setCellEditors(editors);
		tableViewer.setCellModifier(new JtagConfigCellModifier(this));
		tableViewer.setLabelProvider(new JtagConfigLabelProvider(this));
		tableViewer.setContentProvider(new JtagConfigContentProvider());
		
		// The viewer asks this provider about each row as the rows are filled. The first row whose
		// core matches the target, if no row is checked yet at that point, is made active in the
		// config and reported as checked. Every other row reports its stored active flag.
		tableViewer.setCheckStateProvider(new ICheckStateProvider() {
			@Override
			public boolean isChecked(Object element) {
				Assert.isTrue(element instanceof IJtagEntry);
				final IJtagEntry entry = (IJtagEntry) element;
				if( matchCore(entry)
						&& tableViewer.getCheckedElements().length == 0) {
					jtagConfig.setActive(entry);
					return true;
				}
				else {
					return ((IJtagEntry)element).getActive();
				}
			}
			@Override
			public boolean isGrayed(Object element) {
				// Entries flagged as disabled are drawn grayed.
				return ((IJtagEntry)element).getDisabled();
			}});
		
		tableViewer.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(final CheckStateChangedEvent event) {
				final IJtagEntry entry = (IJtagEntry) event.getElement();
				// Checking a row behaves like a radio button: only that row stays checked and it
				// becomes the config's active entry. Unchecking clears every check mark but leaves
				// the config's active entry unchanged.
				if( event.getChecked()) {
					tableViewer.setCheckedElements(new Object[] {event.getElement()});
					jtagConfig.setActive(entry);
				}
				else {
					tableViewer.setAllChecked(false);
				}
				// The warning is raised when the entry just clicked does not match the target
				// core.
				setOKButtonState(!matchCore(entry));
			}
		});
		
		for(int i = 0; i<this.columnInfo.length; i++) {
			final TableColumn column = new TableColumn(table,  SWT.LEFT, i);
			column.setText(columnInfo[i].title);
			column.setWidth(columnInfo[i].size);
			// Only the Device column gets a sorter, which orders rows by display position in
			// ascending order of the int difference.
			if(columnInfo[i].type == IJtagEntry.TYPE_POS){
				final GenericColumnSorter sorter = new GenericColumnSorter(tableViewer, column, columnInfo[i].type) {
					@Override
					protected int doCompare(final Viewer viewer, final Object obj1, final Object obj2, final int type) {
						if(obj1 instanceof IJtagEntry && obj2 instanceof IJtagEntry) {
							return ((IJtagEntry)obj1).getPosForDisplay() 
								- ((IJtagEntry)obj2).getPosForDisplay(); 
						}
						else {
							return 0;
						}
					}
				};
				sorter.setSorter(sorter, GenericColumnSorter.ASC);
			}
		}
	}

	/**
	 * The column index refers to the shown columns only; an index outside columnInfo throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int getColumnType(int column) {
		return this.columnInfo[column].type;
	}
	
	/**
	 * Returns -1 when the property name is not among the shown columns, for example "irlength" in
	 * a non-JTAG dialog.
	 */
	public int getColumnType(String column) {
		for(ColumnInfo i : this.columnInfo) {
			if(column.equals(i.name)) {
				return i.type;
			}
		}
		return -1;
	}
	
	public String getTitle() {
		return TITLE;
	}

	private void initializeWidgets() {
		this.setTitle(TITLE);
		setInput();
	}

	/**
	 * A single entry is forced active, so it appears checked. The OK state is then recomputed
	 * without a mismatch warning.
	 */
	public void setInput() {
		final ArrayList<IJtagEntry> entries = jtagConfig.getEntries();
		if( entries.size() == 1) {
			entries.get(0).setActive(true);
		}
		this.tableViewer.setInput(jtagConfig);
		this.setOKButtonState(false);
	}

	private GridData setLayoutData(final Control control, final int columns) {
		final GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = columns;
		control.setLayoutData(gd);
		return gd;
	}

	/**
	 * OK is enabled only when exactly one row is checked and the config does not require an IR
	 * length. Otherwise one error is shown, in this order of precedence: IR length required, then
	 * no devices, then no selection. Example: with 1 item and a configTypeName of JTAG, devicesMsg
	 * reads "1 available JTAG Device detected."
	 */
	private void setOKButtonState(final boolean incompatible) {
		final Button okButton = getButton(IDialogConstants.OK_ID);
		
		final int items = this.tableViewer.getTable().getItemCount();
		final Object checked[] = this.tableViewer.getCheckedElements();
		okButton.setEnabled(checked.length == 1 && !this.jtagConfig.requiresIRLength());
		final String devicesMsg = String.format(
				"%d available %s Device%s detected.", 
				items, 
				this.configTypeName,
				items == 1 ? "" : "s");
		if(okButton.isEnabled()) {
			IJtagEntry entry = (IJtagEntry) checked[0];
			// The display name falls back from the name column (2) to details (5), and then to a
			// phrase built from the TAP id (1).
			String deviceName =  entry.getText(IJtagEntry.TYPE_ID_NAME);
			if( deviceName == null || deviceName.trim().isEmpty()) {
				deviceName =  entry.getText(IJtagEntry.TYPE_ADDITIONAL);
			}
			if( deviceName == null || deviceName.trim().isEmpty()) {
				deviceName = String.format("Device with TAP id %s", entry.getText(IJtagEntry.TYPE_ID));
			}
			if(incompatible) {
				setMessage(
						String.format(
								"%s\nTarget '%s' has been selected, but it may be incompatible!", 
								devicesMsg, deviceName), 
						IMessageProvider.WARNING);
			}
			else {
				setMessage(
						String.format(
								"%s\nTarget '%s' has been selected.", 
								devicesMsg, deviceName));
			}
			setErrorMessage(null);
		}
		else if(this.jtagConfig.requiresIRLength()) {
			setErrorMessage("IR Length required.\nEntering an incorrect value will prevent the debugger from connecting.");
		}
		else if (items == 0) {
			setErrorMessage(String.format( 
					"%s\nConnect a device and try again.", 
					devicesMsg));
		}
		else {
			setErrorMessage(String.format( 
					"%s\nSelect a device to continue.", 
					devicesMsg));
		}
	}
	
	/**
	 * Makes the first entry active whatever its core, returning OK_ID, or returns CANCEL_ID when
	 * the config has no entries.
	 */
	public int setDefault() {
		int answer = IDialogConstants.CANCEL_ID;
		final ArrayList<IJtagEntry> entries = this.jtagConfig.getEntries();
		if( entries.size()  > 0) {
			jtagConfig.setActive(entries.get(0));
			answer = IDialogConstants.OK_ID;
		}
		return answer;
	}
	
	/**
	 * Selects an entry only when exactly one entry matches the target core. With zero matches or
	 * with two or more it returns CANCEL_ID and leaves the active entry unchanged.
	 */
	public int update() {
		int answer = IDialogConstants.CANCEL_ID;
		int countTarget = 0;
		final List<IJtagEntry> entries = this.jtagConfig.getEntries();
		
		//Check for and select a single core match for the target
		for( final IJtagEntry entry : entries) {
			if( matchCore(entry)) {
				countTarget++;
			}
		}
		
		if( countTarget == 1) {
			for( final IJtagEntry entry : entries) {
				if( matchCore(entry)) {
					jtagConfig.setActive(entry);
					answer = IDialogConstants.OK_ID;
					break;
				}
			}
		}
		return answer;
	}
	
	/**
	 * The comparison ignores case and succeeds on an exact match, on a match after replacing "+"
	 * with "plus", or when either string is a prefix of the other. Example: "Cortex-M0+" matches
	 * "cortex-m0plus" by the second rule, and "cortex-m3" matches "cortex-m" by prefix. A null
	 * core name or null target becomes "", which is a prefix of every string, so it always
	 * matches.
	 */
	private boolean matchCore(final IJtagEntry entry) {
		String entryCore;
		String targetCore;
		boolean matchCore = false;
		entryCore =  (entry != null && entry.getCoreName() != null) ? entry.getCoreName().toLowerCase() : "";
		targetCore =  (target != null) ? target.toLowerCase() : "";
		if( entryCore.equals(targetCore)) {
			matchCore = true;
		}
		else if ( entryCore.replace("+", "plus").equals(targetCore.replace("+", "plus"))) {
			matchCore = true;
		}
		else if( entryCore.startsWith(targetCore) ||
					targetCore.startsWith(entryCore)) {
			matchCore = true;
		}
		if( entryCore != null && matchCore) {
			return true;
		}
		else {
			return false;
		}
	}
}

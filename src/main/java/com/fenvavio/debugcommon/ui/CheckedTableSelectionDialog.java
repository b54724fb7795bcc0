/*
 * Shows a filterable, sortable table of SymbolWrapper rows with check boxes and returns the
 * checked rows as the dialog result. setInput must be called before open, which checks whether the
 * list is empty; create then builds the widgets and applies any initial selections. localSelection
 * mirrors the user's checks and feeds the check state provider, so rows hidden by the name filter
 * get their check back when shown again. An empty input shows an error status and disables the
 * table and the selection buttons.
 */
package com.fenvavio.debugcommon.ui;

import com.fenvavio.utils.general.SymbolWrapper;
import com.fenvavio.utils.general.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

@SuppressWarnings("restriction")
public class CheckedTableSelectionDialog extends SelectionStatusDialog {
	/** Current status */
	private IStatus fCurrStatus = new Status(IStatus.OK, PlatformUI.PLUGIN_ID, IStatus.OK, "", null); //$NON-NLS-1$

	/** true if the dialog is empty */
	private boolean fIsEmpty;

	/**
	 * Table size in characters; createDialogArea turns these into pixels.
	 */
	private final int fWidth = 80;
	private final int fHeight = 18;

	/** Empty list message */
	private final String fEmptyListMessage = Messages.CheckedTableSelectionDialog_0;

	/**
	 * Expects the input to be a List of SymbolWrapper and shows it flat: elements and children are
	 * the list entries, nothing has a parent, and any other input yields null.
	 */
	private static final ITreeContentProvider fContentProvider = new ITreeContentProvider() {
		@Override
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		@Override
		public void dispose() {
		}

		@Override
		public boolean hasChildren(Object element) {
			if (element instanceof List) {
				@SuppressWarnings("unchecked")
				List<SymbolWrapper> list = (List<SymbolWrapper>) element;
				if (list.size() > 0) {
					return true;
				}
				return false;
			}
			return false;
		}

		@Override
		public Object getParent(Object element) {
			return null;
		}

		@Override
		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof List) {
				List<SymbolWrapper> list = (List<SymbolWrapper>) parentElement;
				return list.toArray(new Object[list.size()]);
			}
			return null;
		}
	};

	/**
	 * Matches a case-insensitive substring of the symbol name, so the filter text "Main" keeps a
	 * symbol named init_main_loop. An empty filter text shows every row, and non-symbol elements
	 * always pass.
	 */
	private class NameFilter extends ViewerFilter {
		private String filterText = "";

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			if (filterText.length() == 0) {
				return true; // no search
			}

			if (element instanceof SymbolWrapper) {
				SymbolWrapper symbol = (SymbolWrapper) element;
				return symbol.getName().toLowerCase().contains(filterText.toLowerCase());
			}
			return true;
		}

		public void setFilterText(String filterText) {
			this.filterText = filterText;
		}
	};

	private NameFilter nameFilter = new NameFilter();
	/**
	 * Must equal the length of columnProperties, columnTooltips and columnWidths, which are all
	 * indexed by column.
	 */
	private static final int DIALOG_COLUMNS = 3;
	private final String[] columnProperties = new String[] { Messages.CheckedTableSelectionDialog_1, Messages.CheckedTableSelectionDialog_2, Messages.CheckedTableSelectionDialog_3, };;
	private final String[] columnTooltips = new String[] { Messages.CheckedTableSelectionDialog_4, Messages.CheckedTableSelectionDialog_5, Messages.CheckedTableSelectionDialog_6, };;
	private final int columnWidths[] = new int[] { 300, 100, 50 };
	private CheckboxTableViewer fViewer;
	private Object fInput;
	/**
	 * The full symbol list, handed to each column's label provider so it can spot duplicate
	 * entries.
	 */
	private final List<SymbolWrapper> globals;

	/**
	 * Symbols the user has checked, kept apart from the table because filtering removes table
	 * items and their check state with them.
	 */
	private final List<SymbolWrapper> localSelection = new ArrayList<SymbolWrapper>();
	private Text textFilter;

	public CheckedTableSelectionDialog(Shell shell, List<SymbolWrapper> globals) {
		super(shell);
		// The result starts as an empty list so getResult has a value before computeResult runs.
		setResult(new ArrayList<SymbolWrapper>(0));
		setStatusLineAboveButtons(true);
		this.globals=globals;
	}

	protected CheckboxTableViewer createTableViewer(Composite parent) {
		fViewer = CheckboxTableViewer.newCheckList(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		fViewer.setContentProvider(fContentProvider);
		// Every check toggle refreshes the status and records the change in localSelection, so the
		// check outlives filtering.
		fViewer.addCheckStateListener(new ICheckStateListener() {

			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				updateOKStatus();
				Object item = event.getElement();
				if (item instanceof SymbolWrapper) {
					if (event.getChecked()) {
						localSelection.add((SymbolWrapper) item);
					} else {
						localSelection.remove(item);
					}
				}
			}

		});

		// The viewer asks this provider on refresh, so check marks are rebuilt from localSelection
		// instead of being remembered by the table.
		fViewer.setCheckStateProvider(new ICheckStateProvider() {

			@Override
			public boolean isGrayed(Object element) {
				return false;
			}

			@Override
			public boolean isChecked(Object element) {
				return localSelection.contains(element);
			}
		});

		ColumnViewerToolTipSupport.enableFor(fViewer);
		fViewer.getTable().setHeaderVisible(true);

		fViewer.setColumnProperties(columnProperties);
		// Sorting and filtering are installed before setInput, so the first fill is already
		// ordered and filtered.
		fViewer.setComparator(new DialogSymbolSorter());
		fViewer.setFilters(new ViewerFilter[] { nameFilter });

		for (int i = 0; i < DIALOG_COLUMNS; i++) {
			final TableViewerColumn twc = new TableViewerColumn(fViewer, SWT.NONE);
			twc.setLabelProvider(new DialogColumnLabelProvider(globals,i));
			final TableColumn tc = twc.getColumn();
			tc.setText(columnProperties[i]);
			tc.setResizable(true);
			tc.setWidth(columnWidths[i]);
			tc.setToolTipText(columnTooltips[i]);

			final int column = i;
			// Every header click toggles the direction, even when switching to another column,
			// then marks that column and re-sorts.
			tc.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {

					DialogSymbolSorter sorter = (DialogSymbolSorter)fViewer.getComparator();
					sorter.doSort(column);
					fViewer.getTable().setSortDirection(sorter.getDirection());
					fViewer.getTable().setSortColumn(tc);
					fViewer.refresh();
				}
			});
			if (column == 0) {
				// initial sort has to run before the setting of the
				// input
				DialogSymbolSorter sorter = (DialogSymbolSorter)fViewer.getComparator();
				// The sorter starts DESCENDING, so this call makes the first view ascending by
				// name.
				sorter.doSort(column);
				fViewer.getTable().setSortDirection(sorter.getDirection());
				fViewer.getTable().setSortColumn(tc);
			}
		}
		// fInput is whatever setInput stored; open has already used it to decide fIsEmpty.
		fViewer.setInput(fInput);
		return fViewer;
	}

	/**
	 * Updates the status line: an error if the list is empty, OK otherwise.
	 */
	protected void updateOKStatus() {
		// The status depends only on fIsEmpty, not on how many rows are checked, so a table with
		// nothing checked still reports OK.
		if (!fIsEmpty) {
			fCurrStatus = new Status(IStatus.OK, PlatformUI.PLUGIN_ID, IStatus.OK, "", null); //$NON-NLS-1$
		} else {
			// Severity is ERROR with the empty-list message, while the status code stays OK.
			fCurrStatus = new Status(IStatus.ERROR, PlatformUI.PLUGIN_ID, IStatus.OK, fEmptyListMessage, null);
		}
		updateStatus(fCurrStatus);
	}

	/**
	 * Sets the input for the viewer.
	 *
	 * @param input
	 *            the input for the viewer
	 */
	public void setInput(Object input) {
		fInput = input;
	}

	/*
	 * @see Window#open
	 */
	@Override
	public int open() {
		// Emptiness is computed here, before super.open creates the dialog area that reads
		// fIsEmpty.
		fIsEmpty = evaluateIfTreeEmpty(fInput);
		super.open();
		return getReturnCode();
	}

	/**
	 * evaluates if the tree will be empty
	 */
	private boolean evaluateIfTreeEmpty(Object input) {
		// Uses the same content provider as the viewer, so it expects the same List input.
		Object[] elements = fContentProvider.getElements(input);
		if (elements.length == 0) {
			return true;
		}
		return false;
	}

	/*
	 * @see org.eclipse.ui.dialogs.SelectionStatusDialog#computeResult()
	 */
	@Override
	protected void computeResult() {
		// The result is the checked symbols of the whole input, rows hidden by the filter included.
		setResult(Arrays.stream(fContentProvider.getElements(fInput)).filter(localSelection::contains).toList());
	}

	/*
	 * @see Dialog#createDialogArea(Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		Label messageLabel = createMessageArea(composite);

		// A bordered white strip holds the filter text and a clear button side by side, so they
		// appear as one field.
		Composite textClear = new Composite(composite, SWT.BORDER);
		GridLayout layout = new GridLayout();
		// On Windows a 5 pixel bottom margin is added; elsewhere all margins are 0.
		layout.marginBottom = (Utils.isWindows()) ? 5 : 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginTop = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.numColumns = 2; // text, ToolBar (clear button)
		textClear.setLayout(layout);
		textClear.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		textClear.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));

		textFilter = new Text(textClear, SWT.NONE);
		textFilter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		textFilter.setFont(parent.getFont());
		textFilter.setMessage("type to filter");

		ToolBar tb = new ToolBar(textClear, SWT.NONE);
		tb.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		ToolItem item = new ToolItem(tb, SWT.NONE);
		item.setImage(PlatformUI.getWorkbench().getSharedImages().getImage("IMG_ETOOL_CLEAR"));
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Clearing the text fires the Modify listener below, which resets the filter and
				// refreshes the table.
				textFilter.setText("");
				super.widgetSelected(e);
			}
		});

		// Each keystroke updates the filter text and refreshes the table with updated labels.
		textFilter.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event event) {
				nameFilter.setFilterText(textFilter.getText());
				fViewer.refresh(true);
			}
		});

		// Children are laid out in creation order, so the table sits between the filter field and
		// the buttons.
		CheckboxTableViewer tableViewer = createTableViewer(composite);
		Control buttonComposite = createSelectionButtons(composite);

		GridData data = new GridData(GridData.FILL_BOTH);
		data.widthHint = convertWidthInCharsToPixels(fWidth);
		data.heightHint = convertHeightInCharsToPixels(fHeight);
		Table table = tableViewer.getTable();
		table.setLayoutData(data);
		table.setFont(parent.getFont());

		// With no symbols, the message, table and buttons are disabled, and only the filter field
		// stays active.
		if (fIsEmpty) {
			messageLabel.setEnabled(false);
			table.setEnabled(false);
			buttonComposite.setEnabled(false);
		}
		return composite;
	}

	protected Composite createSelectionButtons(Composite composite) {
		Composite comp = setupComposite(composite);

		Button selectButton = createButton(comp, IDialogConstants.SELECT_ALL_ID, Messages.CheckedTableSelectionDialog_7, false);
		SelectionListener listener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Takes elements from the full input, not just the filtered rows, so hidden
				// symbols are also recorded as checked and show as checked once the filter clears.
				Object[] viewerElements = fContentProvider.getElements(fInput);
				fViewer.setCheckedElements(viewerElements);
				// keep the check state provider in line with the checked items
				if (viewerElements != null) {
					for (Object element : viewerElements) {
						// The contains check keeps each symbol only once in localSelection.
						if (element instanceof SymbolWrapper && !localSelection.contains(element)) {
							localSelection.add((SymbolWrapper) element);
						}
					}
				}
				updateOKStatus();
			}
		};
		selectButton.addSelectionListener(listener);

		Button deselectButton = createButton(comp, IDialogConstants.DESELECT_ALL_ID, Messages.CheckedTableSelectionDialog_8, false);
		listener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Clears both the table checks and localSelection, so rows hidden by the filter do
				// not come back checked.
				fViewer.setCheckedElements(new Object[0]);
				localSelection.clear();
				updateOKStatus();
			}
		};
		deselectButton.addSelectionListener(listener);

		return comp;
	}

	/**
	 * Creates the right-aligned composite holding the selection buttons.
	 */
	private Composite setupComposite(Composite composite) {
		Composite comp = new Composite(composite, SWT.RIGHT);
		GridLayout layout = new GridLayout();
		// Starts at 0 because Dialog.createButton adds one column for each button it creates,
		// giving two columns here.
		layout.numColumns = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		comp.setLayout(layout);
		comp.setFont(composite.getFont());
		// Right-aligned and grabbing the spare width, so the buttons sit at the dialog's right
		// edge.
		GridData gd = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_END);
		gd.grabExcessHorizontalSpace = true;
		comp.setLayoutData(gd);

		return comp;
	}

	@Override
	public void create() {

		// super.create builds the widgets, so initial selections can be applied to fViewer only
		// afterwards, while a busy cursor shows. With a null display, showWhile uses the current
		// one.
		BusyIndicator.showWhile(null, new Runnable() {
			@Override
			public void run() {
				CheckedTableSelectionDialog.super.create();
				// Initial selections are also copied into localSelection, so they survive
				// filtering like user checks.
				if (getInitialElementSelections() != null) {
					fViewer.setCheckedElements(getInitialElementSelections().toArray());
					localSelection.addAll(getInitialElementSelections());
				}
				// The status is set once the widgets exist, so an empty list shows its error from
				// the start.
				updateOKStatus();
			}
		});
	}
}

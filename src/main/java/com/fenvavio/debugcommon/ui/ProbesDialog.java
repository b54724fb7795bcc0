/*
 * Runs probe discovery for a set of launch-config handlers, lists the debug probes found, and
 * hands back the one the user picks. Once the base dialog has built its area,
 * createButtonsForButtonBar calls initializeWidgets, which calls refresh. That schedules one
 * discovery job per enabled handler, waits for them, and loads the results into the upper table.
 * The lower check table toggles which handlers are enabled, stores each tick in the plugin
 * preference store, and rebuilds the disabled list that updateMessage reports. The picked probe is
 * held in selection, and getResult writes its remember-selection state back to the launch
 * configuration.
 */
package com.fenvavio.debugcommon.ui;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.emulator.ProbeDiscoveryJob;
import com.fenvavio.debugcommon.interfaces.IDebugProbe;
import com.fenvavio.debugcommon.interfaces.ILaunchConfigHandler;
import com.fenvavio.utils.general.Reporter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class ProbesDialog extends TitleAreaDialog {
	
	private static final String DISABLED_WARNING = "The following probes have been disabled in the preferences:\n";
	/**
	 * Index of the stop-mode column. It is also the last entry of columnProperties, so dropping
	 * the last column when showNonStop is false removes exactly this column.
	 */
	private static final int	MODE_COLUMN = 5;
	private static final String NO_PROBES_ERROR = "No compatible probes available. They may be disabled, disconnected, not powered, already in use or not compatible with this target.";
	/**
	 * Indices into STOP_MODES. They are also the Integer values the combo cell editor reads and
	 * writes, so they must stay in the same order as that array.
	 */
	private static final int	LABEL_NON_STOP = 0;
	private static final int	LABEL_ALL_STOP = 1;
	private static final String[] STOP_MODES = new String[] {"Non-Stop", "All-Stop" };
	private static final int TABLE_HEIGHT = 170;
	private static final int CHECK_TABLE_HEIGHT = 100;
	
	/**
	 * System colours from the display that is current when the class initialises. They are shared
	 * by every cell of the mode column: blue for non-stop, black for all-stop, dark grey when the
	 * probe cannot do non-stop.
	 */
	public static Color COLOR_ALL_STOP = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
	public static Color COLOR_NON_STOP = Display.getCurrent().getSystemColor(SWT.COLOR_BLUE);
	public static Color COLOR_DISABLED = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);

	/**
	 * Lets the user switch a probe between non-stop and all-stop from a read-only combo in the
	 * mode column.
	 */
	public class ProbeModeEditingSupport extends EditingSupport {
		private final TableViewer viewer;
		
		public ProbeModeEditingSupport(TableViewer viewer) {
			super(viewer);
			this.viewer = viewer;
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			return new ComboBoxCellEditor(viewer.getTable(), STOP_MODES, SWT.READ_ONLY);
		}

		/**
		 * Only probes that report non-stop support get an editor. Other rows stay fixed and are
		 * drawn grey as All-Stop.
		 */
		@Override
		protected boolean canEdit(Object element) {
			IDebugProbe probe = (IDebugProbe)element;
			return probe.hasNonStop();
		}

		@Override
		protected Object getValue(Object element) {
			// Returns the combo index of the current mode: 0 for non-stop, 1 for all-stop.
			IDebugProbe probe = (IDebugProbe)element;
			if (probe.isNonStop()) {
				return LABEL_NON_STOP;
			} else {
				return LABEL_ALL_STOP;
			}
		}

		@Override
		protected void setValue(Object element, Object value) {
			IDebugProbe probe = (IDebugProbe)element;
			// Any value other than LABEL_NON_STOP selects all-stop, including an index of -1 from
			// a combo with nothing chosen.
			if (((Integer)value) == LABEL_NON_STOP) {
				probe.setNonStop(true);
			} else {
				probe.setNonStop(false);
			}
			// Redraws only this row so the label and its colour match the new mode.
			viewer.update(element, null);
		}
	}

	/**
	 * One instance per column, and the column index decides what the cell shows. The same class
	 * serves both tables: probe rows in the upper table and handler rows in the check table, where
	 * index 0 is the handler's name.
	 */
	public class ProbesLabelProvider extends StyledCellLabelProvider {
		private int column;
		
		public ProbesLabelProvider(int column) {
			this.column = column;
		}

		@Override
		public void update(ViewerCell cell) {
			StyleRange myStyledRange = null;
			Image image = null;
			String text = "";
			// Column 0 shows only the probe image. Columns 1–4 show text, and MODE_COLUMN shows
			// text plus a colour range that covers the whole label.
			if (cell.getElement() instanceof IDebugProbe) {
				IDebugProbe element = (IDebugProbe) cell.getElement();
				switch (column) {
				case 0:
					image = element.getImage();
					break;
				case 1:
					text = element.getProbeName();
					break;
				case 2:
					text = element.getProbeSerial();
					break;
				case 3:
					text = element.getProbeType();
					break;
				case 4:
					text = element.getProbeManufacturer();
					break;
				case MODE_COLUMN:
					if (element.hasNonStop()) {
						if (element.isNonStop()) {
							text = STOP_MODES[LABEL_NON_STOP];
							myStyledRange = new StyleRange(0, text.length(), COLOR_NON_STOP, null);
						} else {
							text = STOP_MODES[LABEL_ALL_STOP];
							myStyledRange = new StyleRange(0, text.length(), COLOR_ALL_STOP, null);
						}
					} else {
						// A probe without non-stop support always reads All-Stop, greyed to match
						// that canEdit refuses it.
						text = STOP_MODES[LABEL_ALL_STOP];
						myStyledRange = new StyleRange(0, text.length(), COLOR_DISABLED, null);
					}
					break;
				}
				cell.setText(text);
				if (image != null)
					cell.setImage(image);
				// A style range is set only for the mode column, so the other columns keep the
				// default text style.
				if (column == MODE_COLUMN && myStyledRange != null) {
					StyleRange[] range = new StyleRange[1];
					range[0] = myStyledRange;
					cell.setStyleRanges(range);
				}
			} else if (cell.getElement() instanceof ILaunchConfigHandler) {
				ILaunchConfigHandler element = (ILaunchConfigHandler) cell
						.getElement();
				switch (column) {
				case 0:
					text = element.getProbeName();
					break;
				}
				cell.setText(text);

			}
		}
	}
	
	/**
	 * Each viewer gets its own comparator. Clicking a header picks the column and flips the
	 * direction, and that direction value is also given to the table's sort indicator.
	 */
	public class ProbeSorter extends ViewerComparator {

		private static final int ASCENDING = SWT.UP;
		private static final int DESCENDING = SWT.DOWN;

		private int direction = ASCENDING;
		private int column = -1;

		/**
		 * The direction flips on every click, even when the column changes. The field starts at
		 * ASCENDING, so the first click on any header sorts DESCENDING, and a second click on it
		 * sorts ASCENDING.
		 */
		public void doSort(int column) {
			if (direction == ASCENDING) {
				direction = DESCENDING;
			} else {
				direction = ASCENDING;
			}
			this.column = column;
		}

		public int getDirection() {
			return direction;
		}

	    /**
	     * Until a header is clicked the column is -1, so every pair compares equal. Probe columns
	     * 0 and MODE_COLUMN also give 0, because only the four text columns are compared.
	     */
	    public int compare(Viewer viewer, Object e1, Object e2) {
			int rc = 0;
			if (e1 instanceof IDebugProbe && e2 instanceof IDebugProbe) {
				IDebugProbe p1 = (IDebugProbe) e1;
				IDebugProbe p2 = (IDebugProbe) e2;
				switch (column) {
				case 1:
					rc = p1.getProbeName().compareTo(p2.getProbeName());
					break;
				case 2:
					rc = p1.getProbeSerial().compareTo(p2.getProbeSerial());
					break;
				case 3:
					rc = p1.getProbeType().compareTo(p2.getProbeType());
					break;
				case 4:
					rc = p1.getProbeManufacturer().compareTo(
							p2.getProbeManufacturer());
					break;
				}
			}
			if (e1 instanceof ILaunchConfigHandler && e2 instanceof ILaunchConfigHandler) {
				ILaunchConfigHandler p1 = (ILaunchConfigHandler) e1;
				ILaunchConfigHandler p2 = (ILaunchConfigHandler) e2;
				switch (column) {
				case 0:
					rc = p1.getProbeName().compareTo(p2.getProbeName());
					break;
				}
			}
		    // Negating the result reverses the order. For example, names "A" and "B" give a
		    // negative rc, which becomes positive and puts "B" first.
		    if (direction == DESCENDING) {
		        rc = -rc;
		    }
		    return rc;
		}
	}
	
	/**
	 * Handlers that are not enabled. Both refresh and the check listener rebuild this list under
	 * the same handle filter, and updateMessage turns it into a warning.
	 */
	private List<ILaunchConfigHandler> disabled = new ArrayList<ILaunchConfigHandler>();
	/**
	 * Probes gathered from the last discovery run. This same list object is the upper table's
	 * input.
	 */
	private List<IDebugProbe> probes = new ArrayList<IDebugProbe>();
	/**
	 * The probe last picked in the upper table. Empty selection events do not clear it, so after
	 * refresh it can still hold the previous probe while the OK button is disabled.
	 */
	private IDebugProbe selection;
	/**
	 * Headers, weights and ProbesLabelProvider indices are all matched by position, so these
	 * arrays must stay the same length and in the same order.
	 */
	private String[] columnProperties = new String[] {"","Name","Serial number/ID","Type","Manufacturer","IDE Debug Mode"};
	private int[] columnWeights = new int[] {4,30,20,10,10,20};
	private String[] probesProperties = new String[] {"Supported Probes (tick/untick to enable/disable)"};
	private int[] columnProbesWeights = new int[] {100};
	private CheckboxTableViewer checkboxTableViewer;
	private ScrolledForm form;
	private String fTargetName;
	private String fEmuDetails;
	private Button searchAllButton;
	private Button searchAgainRadio;
	private Button searchAllRadio;
	private Button saveStateCheckbox;
	private boolean fSaveState;
	private boolean fShowSaveState;
	private boolean fHideSearchAll;
	private List<ILaunchConfigHandler> extensions;
	private IProject project;
	private ILaunchConfiguration launchConfig;
	private boolean selectFirst;
	/**
	 * When set, discovery and the disabled list cover only the extension whose id equals this
	 * handler's id.
	 */
	private ILaunchConfigHandler handle;
	private boolean showNonStop = true;

	/**
	 * The title names emuDetails if given, otherwise the chip of the project's target config,
	 * otherwise nothing. The remember-selection flag comes from the launch configuration's working
	 * copy and defaults to true when there is no configuration or the read fails.
	 */
	public ProbesDialog(List<ILaunchConfigHandler> extensions, Shell parentShell, IProject project, ILaunchConfiguration launchConfig, String emuDetails, boolean selectFirst, boolean showSaveState, boolean hideSearchAll, boolean showNonStop) {
		super(parentShell);
		this.setShellStyle(this.getShellStyle() | SWT.RESIZE);
		this.extensions = extensions;
		TargetConfig tc = project != null?TargetConfig.findTargetConfig(project.getName()):null;
		this.fTargetName = String.format("Connect to target: %1s", emuDetails != null?emuDetails:(tc == null?"":tc.getVendorPackage().getChip()));
		this.setBlockOnOpen(true);
		this.fEmuDetails = emuDetails;
		try {
			if (launchConfig != null)
				fSaveState = launchConfig.getWorkingCopy().getAttribute("com.fenvavio.ctrlcenter.saveState", true);
			else
				fSaveState = true;
		} catch (CoreException e) {
			fSaveState = true;
		}
		fShowSaveState = showSaveState;
		fHideSearchAll = hideSearchAll;
		this.project = project;
		this.launchConfig = launchConfig;
		this.selectFirst = selectFirst;
		this.showNonStop = showNonStop;
	}

	/**
	 * This constructor reads project.getName() without a null check, so project must not be null.
	 * It always shows the save-state checkbox option, takes hideSearchAll from the launch
	 * configuration (false if absent or unreadable), and leaves showNonStop at its default of
	 * true.
	 */
	public ProbesDialog(List<ILaunchConfigHandler> extensions, Shell parentShell, IProject project, ILaunchConfiguration launchConfig, String emuDetails, boolean selectFirst, ILaunchConfigHandler handle) {
		super(parentShell);
		this.setShellStyle(this.getShellStyle() | SWT.RESIZE);
		this.extensions = extensions;
		TargetConfig tc = TargetConfig.findTargetConfig(project.getName());
		this.fTargetName = String.format("Connect to target: %1s", emuDetails != null?emuDetails:(tc == null?"":tc.getVendorPackage().getChip()));
		this.setBlockOnOpen(true);
		this.fEmuDetails = emuDetails;
		try {
			if (launchConfig != null)
				fSaveState = launchConfig.getWorkingCopy().getAttribute("com.fenvavio.ctrlcenter.saveState", true);
			else
				fSaveState = true;
		} catch (CoreException e) {
			fSaveState = true;
		}
		fShowSaveState = true;
		try {
			fHideSearchAll = launchConfig==null?false:launchConfig.getAttribute("com.fenvavio.ctrlcenter.hideSearchAll", false);
		} catch (CoreException e) {
			fHideSearchAll = false;
		}
		this.project = project;
		this.launchConfig = launchConfig;
		this.selectFirst = selectFirst;
		this.handle = handle;
	}

	/**
	 * This needs the OK button to exist, which is why it is first reached from
	 * createButtonsForButtonBar. It disables OK and the search buttons for the run, so nothing can
	 * be chosen or restarted while jobs are in flight.
	 */
	private void refresh() {
		probes.clear();
		tableViewer.setSelection(StructuredSelection.EMPTY);
		Button okButton = getButton(IDialogConstants.OK_ID);
		okButton.setEnabled(false);

		List<ProbeDiscoveryJob> jobs = new ArrayList<ProbeDiscoveryJob>();
		final Display display = getShell().getDisplay();
		if (searchAllButton != null)
			searchAllButton.setEnabled(false);
		if (searchAgainRadio != null)
			searchAgainRadio.setEnabled(false);
		if (searchAllRadio != null)
			searchAllRadio.setEnabled(false);
		disabled.clear();
		// Disabled handlers are recorded but get no job. Enabled ones each get a user-visible
		// ProbeDiscoveryJob that is scheduled at once, so the jobs run at the same time.
		for (ILaunchConfigHandler extension : extensions) {
			if (handle != null && !handle.getId().equals(extension.getId()))
					continue;
			if (!extension.isEnabled()) {
				disabled.add(extension);
			} else {
				ProbeDiscoveryJob job = new ProbeDiscoveryJob(extension, project, launchConfig, fEmuDetails, selectFirst);
				job.setUser(true);
				job.setSystem(false);
				job.addJobChangeListener(new JobChangeAdapter() {
					@Override
					public void done(IJobChangeEvent event) {
						display.asyncExec(() -> { /* wakes the waiting loop */ });
					}
				});
				job.schedule();
				jobs.add(job);
			}
		}

		// Waits for the jobs of the "discover.job.family" family while the UI thread goes on
		// dispatching events, since the jobs may need it for their dialogs; each job that ends
		// posts an empty runnable, which wakes the display.
		IJobManager jobMan = Job.getJobManager();
		while (jobMan.find(ProbeDiscoveryJob.DISCOVER_JOB_FAMILY).length > 0) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		// Redraws the check table so its check marks reflect the enabled state as it stands after
		// discovery.
		checkboxTableViewer.refresh(true);

		// Results are read from each job only after the join, and they are appended in handler
		// order.
		for (ProbeDiscoveryJob job : jobs) {
			probes.addAll(job.getProbes());
		}

		if (!probes.isEmpty()) {
			setErrorMessage(null);
		} else {
			displayErrorMessage(NO_PROBES_ERROR);
		}
		// The probe list is set as input after it has been filled. setInput makes the viewer read
		// it again, so rows match what was just found.
		tableViewer.setInput(probes);
		updateMessage();
		
		// All search buttons are enabled again here, including ones that createDialogArea disabled
		// because of fHideSearchAll.
		if (searchAllButton != null)
			searchAllButton.setEnabled(true);
		if (searchAgainRadio != null)
			searchAgainRadio.setEnabled(true);
		if (searchAllRadio != null)
			searchAllRadio.setEnabled(true);
	}

	private void displayErrorMessage(String message) {
		setErrorMessage(message);
	}

	public boolean isSaveState() {
		return fSaveState;
	}

	/**
	 * The caller must only use this after a probe has been picked, because selection is
	 * dereferenced at once. Errors while writing the launch configuration are logged and do not
	 * stop the probe from being returned.
	 */
	public IDebugProbe getResult() {
		selection.saveState(fSaveState);
		try {
			if (launchConfig != null) {
				// Force a save
				ILaunchConfigurationWorkingCopy wc = launchConfig.getWorkingCopy();
				wc.setAttribute("com.fenvavio.ctrlcenter.saveState", fSaveState);
				// The probe's serial is written into the configuration only when the user asked to
				// remember the choice. The flag itself is saved either way.
				if (fSaveState)
					selection.getHandler().setSerial(selection, wc, null);
				wc.doSave();
			}
		} catch (Exception e) {
			Reporter.log(e);
		}
		return selection;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Probes discovered");
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The base class creates OK and Cancel first. initializeWidgets needs them, and both tables
		// already exist because the dialog area is built before the button bar.
		super.createButtonsForButtonBar(parent);
		initializeWidgets();
	}

	private TableViewer tableViewer;

	/**
	 * Builds the probe table. Weights are given to a TableColumnLayout, which splits the
	 * composite's width across the columns.
	 */
	private void createTableViewer(FormToolkit toolkit, Composite parent, TableColumnLayout tableLayout) {
	    tableViewer = new TableViewer(toolkit.createTable(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION));
	    tableViewer.setUseHashlookup(true);
	    tableViewer.setComparator(new ProbeSorter());
		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.getTable().setLinesVisible(true);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.minimumHeight = TABLE_HEIGHT;
		gd.heightHint = TABLE_HEIGHT;
		gd.widthHint = 1;
		tableViewer.getTable().setLayoutData(gd);

		tableViewer.setColumnProperties(columnProperties);
		for (int i = 0; i < columnProperties.length; i++) {
			// With showNonStop false, the last column (the mode column) is skipped. The loop index
			// still matches columnWeights and the label provider's column.
			if (showNonStop || i != columnProperties.length - 1) {
				final String columnProperty = columnProperties[i];
				TableViewerColumn tvc = new TableViewerColumn(tableViewer, SWT.NONE);
				tvc.setLabelProvider(new ProbesLabelProvider(i));
				final TableColumn column = tvc.getColumn();
				final int columnIndex = i;
				column.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent event) {
						ProbeSorter sorter = (ProbeSorter) tableViewer.getComparator();
						sorter.doSort(columnIndex);
						tableViewer.getTable().setSortDirection(sorter.getDirection());
						tableViewer.getTable().setSortColumn(column);
						tableViewer.refresh();
					}
				});
				column.setText(columnProperty);
				column.setResizable(true);
				column.setMoveable(false);
				if (i == MODE_COLUMN) {
					tvc.setEditingSupport(new ProbeModeEditingSupport(tableViewer));
				}
				tableLayout.setColumnData(column,	new ColumnWeightData(columnWeights[i], true));
			}
		}
		// Picking a row records the probe and enables OK. Empty selections are ignored here.
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				ISelection sel = event.getSelection();
				if (!sel.isEmpty()) {
					selection = (IDebugProbe)((IStructuredSelection)sel).getFirstElement();
					Button okButton = getButton(IDialogConstants.OK_ID);
					okButton.setEnabled(true);
				}
			}
		});
		tableViewer.setContentProvider(new ArrayContentProvider());
	}

	/**
	 * Builds the check table of handlers. Each row is an ILaunchConfigHandler from extensions,
	 * shown by name.
	 */
	private void createCheckTableViewer(FormToolkit toolkit, Composite parent, TableColumnLayout tableLayout) {
		checkboxTableViewer = CheckboxTableViewer.newCheckList(parent, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
	    toolkit.adapt(checkboxTableViewer.getControl(), true, true);
		checkboxTableViewer.setUseHashlookup(true);
		checkboxTableViewer.setComparator(new ProbeSorter());
		checkboxTableViewer.getTable().setHeaderVisible(true);
		checkboxTableViewer.getTable().setLinesVisible(true);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.minimumHeight = CHECK_TABLE_HEIGHT;
		gd.heightHint = CHECK_TABLE_HEIGHT;
		gd.widthHint = 1;
		checkboxTableViewer.getTable().setLayoutData(gd);

		checkboxTableViewer.setColumnProperties(probesProperties);
		for (int i = 0; i < probesProperties.length; i++) {
			final String columnProperty = probesProperties[i];
			TableViewerColumn tvc = new TableViewerColumn(checkboxTableViewer, SWT.NONE);
			tvc.setLabelProvider(new ProbesLabelProvider(i));
			final TableColumn column = tvc.getColumn();
			final int columnIndex = i;
			column.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					ProbeSorter sorter = (ProbeSorter) checkboxTableViewer.getComparator();
					sorter.doSort(columnIndex);
					checkboxTableViewer.getTable().setSortDirection(sorter.getDirection());
					checkboxTableViewer.getTable().setSortColumn(column);
					checkboxTableViewer.refresh();
				}
			});
			column.setText(columnProperty);
			column.setResizable(true);
			column.setMoveable(false);
			tableLayout.setColumnData(column, new ColumnWeightData(columnProbesWeights[i], true));
		}
		// A tick sets the handler's enabled flag and stores it in the preference store under the
		// probe name. It then rebuilds the disabled list and message without running discovery
		// again, so the probe table changes only on the next search.
		checkboxTableViewer.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				boolean checked = event.getChecked();
				IPreferenceStore store = Activator.getDefault().getPreferenceStore();
				ILaunchConfigHandler handler = (ILaunchConfigHandler) event.getElement();
				handler.setEnabled(checked);
				store.setValue(handler.getProbeName(), checked);
				disabled.clear();
				for (ILaunchConfigHandler extension : extensions) {
					if (handle != null && !handle.getId().equals(extension.getId()))
							continue;
					if (!extension.isEnabled()) {
						disabled.add(extension);
					}
				}
				updateMessage();
			}
		});
		checkboxTableViewer.setCheckStateProvider(new ICheckStateProvider() {
			@Override
			public boolean isGrayed(Object element) {
				return false;
			}
			@Override
			public boolean isChecked(Object element) {
				IPreferenceStore store = Activator.getDefault().getPreferenceStore();
				ILaunchConfigHandler handler = (ILaunchConfigHandler) element;
				if (handler.isEnabled() && store.getBoolean(handler.getProbeName()))
					return true;
				else
					return false;
			}
		});

		checkboxTableViewer.setContentProvider(new ArrayContentProvider());
		checkboxTableViewer.setInput(extensions);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// One adapter serves every button and the checkbox, and handleSelection tells them apart
		// by widget.
		SelectionAdapter selectionAdapter = new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent se) {
				handleSelection(se.widget, true);
			}

			public void widgetSelected(SelectionEvent se) {
				handleSelection(se.widget, false);
			}
		};
		Composite main = (Composite) super.createDialogArea(parent);
		FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		form = toolkit.createScrolledForm(main);
		form.addDisposeListener(e -> toolkit.dispose());
		toolkit.decorateFormHeading(form.getForm());
		form.setLayout(new GridLayout());
		form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		form.setText("Available attached probes");
		Composite body = form.getBody();
		body.setLayout(new GridLayout());
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Composite composite = toolkit.createComposite(body, SWT.NONE);
	    TableColumnLayout tableLayout = new TableColumnLayout();
	    composite.setLayout(tableLayout);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.minimumHeight = TABLE_HEIGHT;
		gd.heightHint = TABLE_HEIGHT;
		gd.widthHint = 1;
		composite.setLayoutData(gd);
		createTableViewer(toolkit, composite, tableLayout);
		composite = toolkit.createComposite(body, SWT.NONE);
	    tableLayout = new TableColumnLayout();
	    composite.setLayout(tableLayout);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.minimumHeight = CHECK_TABLE_HEIGHT;
		gd.heightHint = CHECK_TABLE_HEIGHT;
		gd.widthHint = 1;
		composite.setLayoutData(gd);
		createCheckTableViewer(toolkit, composite, tableLayout);
	
		Group group = new Group(body, SWT.NONE);
		group.setText("Probe search options");
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout();
		layout.makeColumnsEqualWidth = true;
		layout.numColumns = 2;
		layout.verticalSpacing = 10;
		group.setLayout(layout);

		// Without emuDetails there is a single search button. With emuDetails there is one button
		// to search for that probe again and one to search for all. The all-search label names the
		// probe when exactly one handler is given.
		if (fEmuDetails == null) {
			searchAllButton = new Button(group, SWT.PUSH);
			searchAllButton.setText("Search again");
			searchAllButton.setToolTipText("Search again for any enabled probe.\nEnabled probes are selected in the Preferences.");
			searchAllButton.addSelectionListener(selectionAdapter);
		} else {
			searchAgainRadio = new Button(group, SWT.PUSH);
			searchAgainRadio.setText(String.format("Search for %s again", fEmuDetails));
			searchAgainRadio.setToolTipText(String.format("Connect %s before searching again!", fEmuDetails));
			searchAgainRadio.addSelectionListener(selectionAdapter);
			searchAllRadio = new Button(group, SWT.PUSH);
			if (extensions != null && extensions.size()==1)
				searchAllRadio.setText(new StringBuilder("Search for other attached ").append(extensions.get(0).getProbeName()).toString());
			else
				searchAllRadio.setText("Search for any enabled probe");
			searchAllRadio.setToolTipText("Enabled probes are selected in the Preferences");
			searchAllRadio.addSelectionListener(selectionAdapter);			
		}
		// The remember-selection checkbox is shown only for a general search, not when a specific
		// probe was requested. Its initial state is the flag read in the constructor.
		if (fShowSaveState && fEmuDetails == null) {
			saveStateCheckbox = toolkit.createButton(body, "Remember my selection (for this Launch configuration)", SWT.CHECK);
			saveStateCheckbox.setSelection(fSaveState);
			saveStateCheckbox.addSelectionListener(selectionAdapter);
		}
		toolkit.adapt(group);
		// Disables the search-all buttons when the launch configuration or caller asks for it.
		if (fHideSearchAll) {
			if (searchAllButton != null)
				searchAllButton.setEnabled(false);
			if (searchAllRadio != null)
				searchAllRadio.setEnabled(false);
		}
		return main;
	}

	protected boolean isResizable() {
		return true;
	}

	/**
	 * Runs the first discovery when the dialog opens. With exactly one probe found it selects that
	 * row itself. Table.select sends no selection event, so handleSelection is called directly to
	 * record the probe.
	 */
	private void initializeWidgets() {
		setTitle(fTargetName);
		refresh();
		updateMessage();
		if (tableViewer.getTable().getItemCount() == 1) {
			tableViewer.getTable().select(0);
			handleSelection(tableViewer.getTable(), false);
		}
		Button okButton = getButton(IDialogConstants.OK_ID);
		// OK is enabled only if a row is actually selected, for example when the single probe was
		// selected automatically.
		okButton.setEnabled(tableViewer.getTable().getSelectionIndex() >= 0);
	}

	// Message in the Dialog with the number of probes found, or a warning listing the disabled probes
	
	private void updateMessage() {
		// With probes found, the message gives the count, such as "1 probe found" or "3 probes
		// found". If any handler is disabled, a warning listing their names replaces the count.
		int items = probes.size();
		if (items > 0) {
			StringBuffer buffer = new StringBuffer();
			if (!disabled.isEmpty()) {
				buffer.append(DISABLED_WARNING);
				for (ILaunchConfigHandler handler : disabled) {
					buffer.append(handler.getProbeName() + " ");
				}
			}
			String message = String.format("%1$d probe%2$s found. Select the probe to use:", items, items==1?"":"s");
			String info = buffer.toString().trim();
			if (info.isEmpty()) 
				setMessage(message);
			else 
				setMessage(info, IMessageProvider.WARNING);
		} else {
			// With none found, a general error is shown, or one naming the requested probe when
			// emuDetails is set.
			if (fEmuDetails == null)
				displayErrorMessage(NO_PROBES_ERROR);
			else
				displayErrorMessage(String.format("%1$s not found.\nThis could be because it is disconnected, not powered, or already in use",fEmuDetails));
		}
	}

	/**
	 * Routes events from the shared adapter. A table pick records the probe, the checkbox updates
	 * the remember flag, and any search button starts a fresh refresh.
	 */
	private void handleSelection(Widget widget, boolean pressOK) {
		if (widget == tableViewer.getTable()) {
			selection = (IDebugProbe) ((IStructuredSelection) tableViewer.getSelection()).getFirstElement();
		} else if (widget == saveStateCheckbox) {
			fSaveState = saveStateCheckbox.getSelection();
		} else if (widget == searchAgainRadio) {
			refresh();
		} else if (widget == searchAllRadio) {
			refresh();
		} else if (widget == searchAllButton) {
			refresh();
		}
	}

}

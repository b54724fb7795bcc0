/*
 * Lists every launch config handler from getExtensions() as a checkable row in a single-column
 * table. Each row's state is kept as a boolean preference keyed by the handler's probe name. The
 * check state provider reads that key whenever a row is drawn, so the store decides what the boxes
 * show. performApply copies each check into both the handler, through setEnabled, and the store,
 * and performOk just runs it. performDefaults pushes each key's default into the handler and the
 * store, then reloads the input.
 */
package com.fenvavio.debugcommon.emulator.pref;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.emulator.NXPLaunchConfigUtils;
import com.fenvavio.debugcommon.interfaces.ILaunchConfigHandler;
import com.fenvavio.utils.gui.SWTUtils;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class EmulatorsSelectionPrefPage extends PreferencePage implements IWorkbenchPreferencePage
{
	/**
	 * LabelProvider returns this for every row; it only appears because createContents enables
	 * column tooltips on the viewer.
	 */
	private static final String TABLE_TOOLTIP = "Enabled emulators will be used during debug and flash programming";
	private final String tableTooltip = TABLE_TOOLTIP;

	/**
	 * Provides text for a particular column for a given element.
	 * In this case the element is an ILaunchConfigHandler
	 * entry in an ILaunchConfigHandler[]
	 */
	public class LabelProvider extends ColumnLabelProvider
	{
		/**
		 * The probe name doubles as the preference key that the check state provider reads, so a
		 * row's text names the key it toggles.
		 */
		@Override
		public String getText(Object element)
		{
			if (element instanceof ILaunchConfigHandler)
			{
				ILaunchConfigHandler handler = (ILaunchConfigHandler) element;
				return handler.getProbeName();
			}
			return null;
		}
		
		@Override
		public String getToolTipText(Object element)
		{
			return TABLE_TOOLTIP;
		}
	}
	
	/**
	 * Extract data from an ILaunchConfigHandler[] and
	 * display it in a table model
	 *
	 */
	public class ContentProvider implements IStructuredContentProvider
	{

		public void dispose()
		{
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
		}

		/**
		 * The input array itself becomes the row list, in the order getExtensions produced it; any
		 * other input gives null.
		 */
		public Object[] getElements(Object inputElement)
		{
			if (inputElement instanceof ILaunchConfigHandler[])
			{
				return (ILaunchConfigHandler[]) inputElement;
			}
			
			return null;
		}
		
	}
	

	private static final String TABLE_HEADER = "Enable Debug Probe Discovery";
	
	/**
	 * Assigned in createContents; performApply and performDefaults read its table, so they rely on
	 * the page having been built first.
	 */
	CheckboxTableViewer viewer;

	@Override
	protected Control createContents(Composite comp)
	{
		// Composite holding the table
		Composite parent = SWTUtils.createStandardComposite(comp, 1);

		// This grid layout goes on comp, the page's container, while the table lives in parent,
		// whose GridData makes it fill comp.
		GridLayout glayout = new GridLayout();
		glayout.makeColumnsEqualWidth = false;
		glayout.numColumns = 1;
		glayout.verticalSpacing = 10;
		comp.setLayout(glayout);
		GridData gd = new GridData(GridData.FILL_BOTH);
		comp.setLayoutData(gd);
		comp.setFont(parent.getFont());
		
		// create our table
		Table table = new Table(parent, SWT.SINGLE | SWT.CHECK | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		// Set the GridData layout data for our table
		GridData gridData = new GridData(GridData.FILL_BOTH);
		parent.setLayoutData(gridData);
		
		// The layout we will use - a table column layout
		// We use it so that we can get column data
		// ie we can specify weights for column widths
		TableColumnLayout tlayout = new TableColumnLayout();
		// TableColumnLayout sizes the columns of its composite's Table, which is why the table is
		// parent's only child.
		parent.setLayout(tlayout);
		
		// Specify the desired table characteristics
		table.setHeaderVisible(true);
		
		// Need to use a CheckboxTableViewer so that we get a checkbox for our cell
		viewer = new CheckboxTableViewer(table);
		
		// Create a viewer column. We use this mechanism to get access to the TableColumn
		TableViewerColumn tvc = new TableViewerColumn(viewer, SWT.NONE);
		
		// Set up the table column
		TableColumn tableColumn = tvc.getColumn();
		tableColumn.setText(TABLE_HEADER);
		tableColumn.setResizable(true);	// Can be resized by the user
		tableColumn.setMoveable(true);	// Can be moved by the user

		// We want the table to have a single column that spans the display area
		tlayout.setColumnData(tableColumn, new ColumnWeightData(100, true));
		
		// Associate a label provider
		tvc.setLabelProvider(new LabelProvider());
		
		// Set some behaviour for our table
		// Use a hash table to speed things up
		viewer.setUseHashlookup(true);
		// Supply the table elements
		viewer.setContentProvider(new ContentProvider());
		
		// These table viewer properties must be set before the input
		
		// We want the tooltips to appear on our table
		ColumnViewerToolTipSupport.enableFor(viewer, ToolTip.NO_RECREATE);
		
		// Set the input. The input can be both an array or collection object
		viewer.setInput(
				NXPLaunchConfigUtils.getExtensions()
					.toArray(new ILaunchConfigHandler[NXPLaunchConfigUtils.getExtensions().size()]));
		
		viewer.setCheckStateProvider(new ICheckStateProvider()
		{
			@Override
			public boolean isChecked(Object element)
			{
				if(element instanceof ILaunchConfigHandler)
				{
					ILaunchConfigHandler handler = (ILaunchConfigHandler) element;
					// An unset key reads as the store's default for that name, which is false when
					// none was registered, so a probe with no stored value or default starts
					// unchecked.
					return Activator.getDefault().getPreferenceStore().getBoolean(handler.getProbeName());
				}
				
				return false;
			}
			
			@Override
			public boolean isGrayed(Object element)
			{
				// The checkbox is always white for our table
				return false;
			}
		});

		return table;
	}

	@Override
	public void init(IWorkbench workbench)
	{ }

	@Override
	public boolean performOk()
	{
		// Always returns true, so the dialog closes after applying.
		performApply();
		return true;
	}

	@Override
	protected void performApply()
	{
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
				
		// Traverse the table items
		for (TableItem tableItem : viewer.getTable().getItems())
		{
			Object data = tableItem.getData();
			
			if (data instanceof ILaunchConfigHandler)
			{
				ILaunchConfigHandler handler = (ILaunchConfigHandler) data;
				// Each checked state goes both to the live handler and to the store under its
				// probe name; unchecking row "X" stores false under key "X".
				boolean enabled = viewer.getChecked(handler);
				handler.setEnabled(enabled);
				store.setValue(handler.getProbeName(), enabled);
			}
		}
	}

	@Override
	protected void performDefaults()
	{
		// Defaults are written into the store at once rather than on Apply, and the input is reset
		// afterwards so every checkbox is redrawn from the store.
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		
		// Traverse the table items
		for (TableItem tableItem : viewer.getTable().getItems())
		{
			Object data = tableItem.getData();
			
			if (data instanceof ILaunchConfigHandler)
			{
				ILaunchConfigHandler handler = (ILaunchConfigHandler) data;
				// getDefaultBoolean yields false for a probe name with no registered default.
				boolean state = store.getDefaultBoolean(handler.getProbeName());
				handler.setEnabled(state);
				// Writes back what the handler reports after setEnabled, so the store follows the
				// handler's own state.
				store.setValue(handler.getProbeName(), handler.isEnabled());
			}
		}
		
		// Set the input. The input can be both an array or collection object
		viewer.setInput(
				NXPLaunchConfigUtils.getExtensions()
					.toArray(new ILaunchConfigHandler[NXPLaunchConfigUtils.getExtensions().size()]));
	}

}

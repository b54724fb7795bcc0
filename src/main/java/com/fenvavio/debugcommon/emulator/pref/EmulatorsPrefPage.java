/*
 * Lists the emulator probe handlers from EmulatorsDB in a one-column checkbox table, where each
 * row's check state comes from the plugin preference store under the handler's name. Apply and OK
 * copy each row's check state into both the handler and the store under that same key. Defaults
 * resets handler and store from the store's default values, then reloads the table so the rows
 * show the reset values. When the upgrade check disallows the "emuselection" feature, every row is
 * checked, the table is disabled and an upgrade message is shown. The viewer field is assigned in
 * createContents, which must run before any perform method reads it.
 */
package com.fenvavio.debugcommon.emulator.pref;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.emulator.EmulatorsDB;
import com.fenvavio.debugcommon.interfaces.IEmuProbeHandler;
import com.fenvavio.utils.config.ProductConfiguration;
import com.fenvavio.utils.gui.SWTUtils;
import com.fenvavio.utils.license.extension.IUpgradeCheck;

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

/**
 *
 * Implements the debug emulator selection preference page.
 */
public class EmulatorsPrefPage extends PreferencePage implements IWorkbenchPreferencePage {

  /**
   * Preference table tool tip.
   */
  private static final String TABLE_TOOLTIP = "Enabled emulators will be used during debug and flash programming";

  /**
   * Preference table tool tip.
   */
  private String tableTooltip = TABLE_TOOLTIP;

  /**
   * Preference table header.
   */
  private static final String TABLE_HEADER = "Debug Emulator Selection";

  /**
   * Table viewer.
   */
  CheckboxTableViewer viewer;

  /**
   * Builds the table inside a fresh composite and returns the table itself as the page's control.
   */
  @Override
  protected Control createContents(Composite comp) {

    Composite parent = SWTUtils.createStandardComposite(comp, 1);

    {
      // Make GridLayout of display group
      GridLayout glayout = new GridLayout();
      glayout.makeColumnsEqualWidth = false;
      glayout.numColumns = 1;
      glayout.verticalSpacing = 10;
      // This grid layout goes on comp, the container passed in; the inner composite gets a
      // TableColumnLayout below.
      comp.setLayout(glayout);
      GridData gd = new GridData(GridData.FILL_BOTH);
      comp.setLayoutData(gd);
      comp.setFont(parent.getFont());
    }

    // SWT.CHECK gives each row a checkbox, and SWT.SINGLE allows only one row to be selected at a
    // time.
    Table table = new Table(parent, SWT.CHECK | SWT.FULL_SELECTION | SWT.BORDER | SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
    {
      GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.FILL_BOTH);
      parent.setLayoutData(gridData);

      TableColumnLayout tlayout = new TableColumnLayout();
      // TableColumnLayout only sizes columns when the table is the sole child of its composite, so
      // the layout goes on parent.
      parent.setLayout(tlayout);
      table.setHeaderVisible(true);

      viewer = new CheckboxTableViewer(table);
      {
        TableViewerColumn tvc = new TableViewerColumn(viewer, SWT.NONE);
        TableColumn tableColumn = tvc.getColumn();
        tableColumn.setText(TABLE_HEADER);
        tableColumn.setResizable(true);
        tableColumn.setMoveable(true);
        // Weight 100 on the only column makes it fill the table's full width, and the column stays
        // resizable.
        tlayout.setColumnData(tableColumn, new ColumnWeightData(100, true));

        tvc.setLabelProvider(new LabelProvider());
      }

      // Hash lookup lets getChecked(handler) in performApply find a handler's row directly, which
      // relies on the handlers' equals and hashCode.
      viewer.setUseHashlookup(true);
      viewer.setContentProvider(new ContentProvider());
      // Tooltips from LabelProvider.getToolTipText only appear once this support is enabled.
      ColumnViewerToolTipSupport.enableFor(viewer, ToolTip.NO_RECREATE);

      viewer.setInput(EmulatorsDB.getHandlers());

      viewer.setCheckStateProvider(new ICheckStateProvider() {
        @Override
        public boolean isGrayed(Object element) {
          return false;
        }

        @Override
        public boolean isChecked(Object element) {
          if (element instanceof IEmuProbeHandler) {
            IEmuProbeHandler handler = (IEmuProbeHandler) element;
            // getBoolean gives false for a name with no stored value and no registered default, so
            // such emulators start unchecked.
            return Activator.getDefault().getPreferenceStore().getBoolean(handler.getName());
          }
          return false;
        }
      });

    }

    IUpgradeCheck upgrade = ProductConfiguration.getUpgradeCheck();
    if (upgrade.isFeatureDisallowed("emuselection")) {
      // This replaces the stored states on screen only, but performApply reads these checks, so
      // applying stores true for every handler.
      viewer.setAllChecked(true);
      table.setEnabled(false);

      String msgBrief = String.format("Debug Emulator selection is not supported in %s", ProductConfiguration.getProductName());
      String msgFull = String.format("%1$s.\n%2$s", msgBrief, upgrade.getUpgradeMessage(false));
      upgrade.displayUpgradeMessage(table.getShell(), TABLE_HEADER, msgBrief, msgFull);
    }

    return table;
  }

  /**
   * Store the changed selections.
   */
  @Override
  public boolean performOk() {
    // Returning true lets the preference dialog close after the states are saved.
    performApply();
    return true;
  }

  /**
   * Store any changed selections.
   */
  @Override
  protected void performApply() {
    IPreferenceStore store = Activator.getDefault().getPreferenceStore();
    // Only handlers shown as rows are saved, and items whose data is not a handler are skipped.
    TableItem[] items = viewer.getTable().getItems();
    for (TableItem tableItem : items) {
      Object data = tableItem.getData();
      if (data instanceof IEmuProbeHandler) {
        IEmuProbeHandler handler = (IEmuProbeHandler) data;
        boolean enabled = viewer.getChecked(handler);
        handler.setEnabled(enabled);
        // The handler name is the key, so two handlers with the same name would share one setting.
        store.setValue(handler.getName(), enabled);
      }
    }
  }

  @Override
  protected void performDefaults() {
    IPreferenceStore store = Activator.getDefault().getPreferenceStore();
    TableItem[] items = viewer.getTable().getItems();
    for (TableItem tableItem : items) {
      Object data = tableItem.getData();
      if (data instanceof IEmuProbeHandler) {
        IEmuProbeHandler handler = (IEmuProbeHandler) data;
        // getDefaultBoolean gives false when no default is registered for the name.
        boolean state = store.getDefaultBoolean(handler.getName());
        handler.setEnabled(state);
        store.setValue(handler.getName(), state);
      }
    }
    // Setting the input again rebuilds the rows, so isChecked re-reads the values just written to
    // the store.
    viewer.setInput(EmulatorsDB.getHandlers());
  }

  @Override
  public void init(IWorkbench workbench) {
    // No-op.
  }

  /**
   * The Content Provider class for the emulator table.
   */
  public class ContentProvider implements IStructuredContentProvider {
    @Override
    public void dispose() {
      // No-op.
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      // No-op.
    }

    @Override
    public Object[] getElements(Object inputElement) {
      // Only an IEmuProbeHandler[] input yields rows, and it is returned as is; any other input
      // gives null.
      if (inputElement instanceof IEmuProbeHandler[]) {
        return (IEmuProbeHandler[]) inputElement;
      }
      return null;
    }
  }

  /**
   * The Label Provider class for the emulator table.
   */
  public class LabelProvider extends ColumnLabelProvider {
    @Override
    public String getText(Object element) {
      if (element instanceof IEmuProbeHandler) {
        IEmuProbeHandler handler = (IEmuProbeHandler) element;
        return handler.getName();
      }
      return null;
    }

    @Override
    public String getToolTipText(Object element) {
      // Every row shows the same tooltip, whatever the element.
      return tableTooltip;
    }
  }
}

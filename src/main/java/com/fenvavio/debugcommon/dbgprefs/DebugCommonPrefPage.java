/*
 * Builds the Eclipse preference page for probe boot settings, choosing its fields by host OS. On
 * Windows it shows four fields: the HID start-up switch, the boot delay in ms, the driver settle
 * time in s, and the boot log file. On other systems it shows only the DFU boot wait and the sudo
 * command. Values go to the plug-in's preference store, and the DFU probe handler reads
 * "driver_settle" and "linux_sudo_app" when it boots a probe.
 */
package com.fenvavio.debugcommon.dbgprefs;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.utils.general.Utils;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class DebugCommonPrefPage extends FieldEditorPreferencePage implements	IWorkbenchPreferencePage {

	public DebugCommonPrefPage() {
		// GRID lays out each field editor as a label beside its control, one per row.
		super(GRID);
		setPreferenceStore(Activator.getDefault().getPreferenceStore());

		// The page description reads "<plugin id> v<Bundle-Version header>", taken from the
		// running bundle.
		String version = Activator.getDefault().getBundle().getHeaders().get("Bundle-Version"); //$NON-NLS-1$
		String plugin = Activator.getDefault().getPluginID();
		String description = String.format("%s v%s", plugin, version); //$NON-NLS-1$
		setDescription(description);
	}
	
	@Override
	protected void createFieldEditors() {
		if (Utils.isWindows()) {
			addField(new BooleanFieldEditor("probe_use_old", "Initialise LPC-Link as &HID (Requires power-cycle)", getFieldEditorParent())); //$NON-NLS-1$ //$NON-NLS-2$
			addField(new IntegerFieldEditor("probe_settle", "LPC-Link boot &delay (ms)", getFieldEditorParent())); //$NON-NLS-1$ //$NON-NLS-2$
			addField(new IntegerFieldEditor("driver_settle", "LPC-Link &driver settle time (s)", getFieldEditorParent())); //$NON-NLS-1$ //$NON-NLS-2$
			addField(new FileFieldEditor("bootLogFile", "Extended boot logging file", getFieldEditorParent())); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The two checks are complementary, so exactly one group of fields is added.
		if (!Utils.isWindows()) {
			// This shares the "driver_settle" key with the Windows field under another label. The
			// DFU boot wait multiplies it by 1000, so the value is in seconds.
			addField (new IntegerFieldEditor("driver_settle", "LPC-Link DFU boot &wait time", getFieldEditorParent())); //$NON-NLS-1$ //$NON-NLS-2$
			addField (new StringFieldEditor("linux_sudo_app", "LPC-Link DFU boot &sudo command", getFieldEditorParent())); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public void init(IWorkbench workbench) {
	}

}

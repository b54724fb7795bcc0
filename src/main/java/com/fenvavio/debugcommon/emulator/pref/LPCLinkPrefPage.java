/*
 * Field editor page for probe boot and driver timing settings, bound to the plugin's store through
 * doGetPreferenceStore. The editors depend on the OS when the page is built. Windows gets a HID
 * boot toggle, a Windows 8 only ignore toggle, boot and driver timing fields and a boot log file,
 * while other systems get just the driver_settle field.
 */
package com.fenvavio.debugcommon.emulator.pref;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.utils.general.Utils;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class LPCLinkPrefPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
	public LPCLinkPrefPage()
	{
		super(FieldEditorPreferencePage.GRID);
	}

	@Override
	public void init(IWorkbench workbench)
	{ }

	@Override
	protected IPreferenceStore doGetPreferenceStore()
	{
		return Activator.getDefault().getPreferenceStore();
	}

	@Override
	protected void createFieldEditors()
	{
		if (Utils.isWindows())
		{
			addField(new BooleanFieldEditor("probe_use_old", "Initialise LPC-Link as &HID (Requires power-cycle)", getFieldEditorParent()));
			if (Utils.isWindows8())
			{
				addField(new BooleanFieldEditor("probe_ignore_hid_win8", "Ignore LPC-Link HID (Windows 8 only)", getFieldEditorParent()));
			}
			addField(new IntegerFieldEditor("probe_settle", "LPC-Link boot &delay (ms)", getFieldEditorParent()));
			addField(new IntegerFieldEditor("driver_settle", "LPC-Link &driver settle time (s)", getFieldEditorParent()));
			addField(new FileFieldEditor ("bootLogFile", "Extended boot logging file", getFieldEditorParent()));
		} else //Mac OS X and Linux
		{
			// This is the same driver_settle key as the Windows field, which labels it in seconds;
			// here the label gives no unit, but the stored integer is shared.
			addField(new IntegerFieldEditor("driver_settle", "LPC-Link DFU boot &wait time", getFieldEditorParent()));
		}

				
	}

}

/*
 * Builds a grid of field editors over the generic DFU probe keys that CommonEmuDFUProbePrefInit
 * seeds, each editor bound by key to the plugin's store. The OS branch repeats the initializer's
 * branch, so the page only shows image fields whose keys got a default on this platform.
 */
package com.fenvavio.debugcommon.emulator.pref;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.utils.general.Utils;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class CommonEmuDFUProbePrefPage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage
{
	public CommonEmuDFUProbePrefPage()
	{
		super(FieldEditorPreferencePage.GRID);
		// The store has to be set before the field editors are created, because each editor loads
		// its value from the page's store.
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		
		String version = Activator.getDefault().getBundle().getHeaders().get("Bundle-Version");
		String plugin = Activator.getDefault().getPluginID();
		// With plugin ID "p" and header "1.0.0" the description reads "p v1.0.0"; a missing header
		// is formatted as "null".
		String description = String.format("%s v%s", plugin, version);
		
		setDescription(description);
	}

	@Override
	public void init(IWorkbench workbench)
	{
	}

	/**
	 * Create the field editors for the user-defined preferences
	 */
	@Override
	protected void createFieldEditors()
	{
		// Do we want to enable this probe?
		addField(new BooleanFieldEditor("genericEnabled", "&Enabled", getFieldEditorParent()));
		
		// VID:PID of the probe
		addField(new IntegerFieldEditor("genericVID", "&VID", getFieldEditorParent()));
		// IntegerFieldEditor parses decimal text, so the hex VID and PID defaults are shown, and
		// must be typed, as decimal numbers.
		addField(new IntegerFieldEditor("genericPID", "&PID", getFieldEditorParent()));
		addField(new StringFieldEditor("genericParameter", "Para&meter", getFieldEditorParent()));
		
		// Stub detection
		addField(new StringFieldEditor("genericStubMatch", "&Stub match", getFieldEditorParent()));
		
		// Alternative VID:PID script.
		addField(new FileFieldEditor("genericVidpidScript", "Vidpid Script (blank=default)", getFieldEditorParent()));

		if (Utils.isLinux())
		{
			addField(new StringFieldEditor("genericImageLinux", "&Linux Probe image", getFieldEditorParent()));
		}
		else if (Utils.isMacOSX())
		{
			addField(new StringFieldEditor("genericImageMacOSX", "&Mac OSX Probe image", getFieldEditorParent()));
		} else {
			addField(new StringFieldEditor("genericImageXP", "&XP Probe image", getFieldEditorParent()));
			addField(new StringFieldEditor("genericImageVista", "&Vista Probe image", getFieldEditorParent()));			
		}
	}
}

/*
 * Field editor page for the server, boot and console settings keyed in IRedlinkPrefs, bound to the
 * plugin's store through doGetPreferenceStore, with defaults from RedlinkPrefInit. The port field
 * is checked with extractPorts, which is public and static so the stored port list can be parsed
 * the same way elsewhere. Empty labels split the editors into groups, and the wmic and discovery
 * toggles are added only on Windows.
 */
package com.fenvavio.debugcommon.emulator.pref;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.Utils;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class RedlinkPrefPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{

	/**
	 * Each row is {label, stored value} as ComboFieldEditor takes them; the stored value is the
	 * file name pattern written to P_REDLINK_BOOT_IMAGE.
	 */
	private static String [][] bootImageList = new String [][] {
		{ "CMSIS-DAP (default)",				"(?i)LPC43.._CMSIS_DAP_V([0-9]+_[0-9]+).bin.hdr" },
		{ "CMSIS-DAP (Non-bridged - Debug only)",		"(?i)LPC43.._CMSIS_DAP_NB_V([0-9]+_[0-9]+).bin.hdr" },
		{ "CMSIS-DAP (VCOM serial bridge only)",		"(?i)LPC43.._CMSIS_DAP_SER_V([0-9]+_[0-9]+).bin.hdr" }
	};
	
	public RedlinkPrefPage()
	{
		super(FieldEditorPreferencePage.GRID);
	}

	@Override
	protected void createFieldEditors()
	{
		addField(new BooleanFieldEditor(IRedlinkPrefs.P_ASK_TO_BOOT, "Ask to boot LPC-Link 2", getFieldEditorParent()));
		addField(new BooleanFieldEditor(IRedlinkPrefs.P_BOOT_STATE, "Boot LPC-Link 2", getFieldEditorParent()));

		addField(new ComboFieldEditor(
				IRedlinkPrefs.P_REDLINK_BOOT_IMAGE,
				"LPC-Link 2 boot type",  
				bootImageList, getFieldEditorParent()));
		
		// Redlink specific
		StringFieldEditor serverPorts = new StringFieldEditor(IRedlinkPrefs.P_REDLINK_SERVER_PORT, "Redlink server port (restart required)", getFieldEditorParent()) {
			// The field is valid only when extractPorts finds at least one port, and an invalid
			// field editor marks the page invalid, blocking OK. "3025,3050" passes, while "3025
			// 3050" and "" fail.
			@Override
			protected boolean doCheckState()
			{
				String value = getStringValue();
				int [] ports = extractPorts(value);
				
				if (ports.length > 0) {
					return true;
				}
				
				return false;
			}
		};
		
		addField(serverPorts);
		addField(new IntegerFieldEditor(IRedlinkPrefs.P_REDLINK_WIRESPEED, "Redlink wirespeed in Hz (0 = default)", getFieldEditorParent()));
		// Stored under this literal key rather than one from IRedlinkPrefs.
		addField(new BooleanFieldEditor("debug.peripherals.enhanced", "Use enhanced peripheral service", getFieldEditorParent()));
		
		// Empty label used as a spacer between editor groups.
		new Label(getFieldEditorParent(), SWT.NONE);
		
		BooleanFieldEditor godMode = new BooleanFieldEditor(IRedlinkPrefs.P_LINK_SERVER_GOD_MODE, "Block IDE requests to kill redlink server", getFieldEditorParent());
		// For a BooleanFieldEditor the description control is the check box, so the tooltip
		// appears on the check box.
		godMode.getDescriptionControl(getFieldEditorParent()).setToolTipText("When enabled this setting ignores any attempts by the IDE to kill the server regardless of any other settings.");		
		addField(godMode);
		
		addField(new BooleanFieldEditor(IRedlinkPrefs.P_SHUTDOWN_REDLINK_SERVER, "Shutdown redlink server", getFieldEditorParent()));
		addField(new BooleanFieldEditor(IRedlinkPrefs.P_KILL_REDLINK_ON_EXIT, "Kill redlink server on exit", getFieldEditorParent()));
		
		new Label(getFieldEditorParent(), SWT.NONE);
		
		if (Utils.isWindows())
		{
			addField(new BooleanFieldEditor(IRedlinkPrefs.P_USE_WMIC, "Use wmic instead of cscript", getFieldEditorParent()));
			addField(new BooleanFieldEditor(IRedlinkPrefs.P_REDLINK_USE_DFU_IN_DISCOVERY, "Use dfu-util during discovery", getFieldEditorParent()));
		}
		addField(new BooleanFieldEditor(IRedlinkPrefs.P_SHOW_TIMESTAMPS, "Show timestamps in Redlink console", getFieldEditorParent()));
		addField(new BooleanFieldEditor(IRedlinkPrefs.P_REDLINK_EXPERIMENTAL, "Enable experimental features", getFieldEditorParent()));
		addField(new BooleanFieldEditor(IRedlinkPrefs.P_REDLINK_USE_ISP_RESET, "Pull ISP on reset (on LPC-Link 2)", getFieldEditorParent()));
		
	}

	@Override
	public void init(IWorkbench workbench)
	{
	}

	@Override
	protected IPreferenceStore doGetPreferenceStore()
	{
		return Activator.getDefault().getPreferenceStore();
	}
	
	/**
	 * Returns the ports in list order, or an empty array for null, empty, non-digit or unparsable
	 * input; callers treat an empty result as having no valid ports.
	 */
	public static int [] extractPorts(String portPref)
	{
		if(portPref == null || portPref.isEmpty())
		{
			return new int[0];
		}
		
		// Check the string is sane
		if(!portPref.matches("[\\d,]+"))
		{
			return new int[0];
		}
		
		// split drops trailing empty parts, so "3025," gives [3025] and "," gives an empty array,
		// while "3025,,3050" leaves an empty middle part that fails parsing.
		String[] ports = portPref.split(",");
		int[] portNums = new int[ports.length];
		
		try
		{
			for(int i = 0; i < ports.length; i++)
			{
				portNums[i] = Integer.parseInt(ports[i]);
			}
		}
		catch (NumberFormatException e)
		{
			// An empty part or one too long for an int lands here; the error is handed to
			// Reporter.trace with the plugin ID and no partial list is returned.
			Reporter.trace(Activator.getDefault().getPluginID(), e);
			return new int [0];
		}
		
		return portNums;
	}

}

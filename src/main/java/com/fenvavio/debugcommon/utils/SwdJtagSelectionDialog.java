/*
 * Shows a dialog, with only an OK button, that offers one radio button for each supported wire
 * type. The gadget array holds an explanatory link, an opening group, the radio buttons and then
 * an empty closing group. After the dialog closes, getWireType reads the SWD button's value from
 * the gadget data, or, when asked for the default, takes the answer from the automation
 * preferences.
 */
package com.fenvavio.debugcommon.utils;

import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;
import com.fenvavio.utils.automation.AutomationPreferences;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.GadgetDialog;
import com.fenvavio.utils.dialogs.GadgetGroup;
import com.fenvavio.utils.dialogs.GadgetLink;
import com.fenvavio.utils.dialogs.GadgetRadioButton;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class SwdJtagSelectionDialog extends GadgetDialog {

	private static final String ID_SWD = "id.swd"; //$NON-NLS-1$
	private static final String ID_JTAG = "id.jtag"; //$NON-NLS-1$
	
	public SwdJtagSelectionDialog(Shell parentShell, String[] supportedTypes) {
		super(parentShell, "Select SWD or JTAG connection type", "Initial selection of an SWD or JTAG connection.\nThis selection can be changed in the Launch configuration."); //$NON-NLS-1$ //$NON-NLS-2$
		setData(getData(supportedTypes));
	}
	
	private GadgetData[] getData(String[] supported) {
		// Three slots are added for the link, the opening group and the closing group; for
		// example, two supported types give five entries, with the radio buttons at indexes 2 and
		// 3.
		GadgetData[] gadgetData = new GadgetData[supported.length+3];
		gadgetData[0] = new GadgetLink(SWT.NONE, null, "This target supports SWD or JTAG debug connections. Choose:\n" + //$NON-NLS-1$
							"  SWD - for debugging the master in multi-core systems or for the collection of SWO Trace data\n" + //$NON-NLS-1$
							"  JTAG - for debugging any core in multi-core systems only.\n", null); //$NON-NLS-1$
		gadgetData[1] = new GadgetGroup("Select the debug connection type"); //$NON-NLS-1$
		for (int i=0; i<supported.length; i++) {
			if (supported[i].equals(IJtagDiscovery.WireType.SWD.toString())) {
				gadgetData[i+2] = new GadgetRadioButton(ID_SWD, SWT.NONE, "SWD - Single core only; allows SWO Trace"); //$NON-NLS-1$
			}
			else {
				gadgetData[i+2] = new GadgetRadioButton(ID_JTAG, SWT.NONE, "JTAG - Multi-core debugging; disallows SWO Trace"); //$NON-NLS-1$
			}
		}
		gadgetData[gadgetData.length-1] = new GadgetGroup();
		return gadgetData;
	}
	
	public IJtagDiscovery.WireType getWireType() {
		return getWireType(false);
	}
	
	public IJtagDiscovery.WireType getWireType(boolean defaultResult) {
		boolean swd;
		if (defaultResult) {
			// Select using the automation preferences instead of the dialog
			swd = !AutomationPreferences.selectJtag();
		} else {
			GadgetData[] gadgetData = getData();
			// Boolean.parseBoolean returns false for null or any value other than "true", so the
			// result is JTAG when no SWD button is selected or none exists.
			swd = Boolean.parseBoolean(getValue(ID_SWD, gadgetData));
		}
		return (swd ? IJtagDiscovery.WireType.SWD : IJtagDiscovery.WireType.JTAG);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}
	
}

/*
 * Shows a dialog listing the given JTAG entry lines, with a text field for a TAP ID index.
 * getIndex returns the typed text from the second gadget as an unparsed string.
 */
package com.fenvavio.debugcommon.emulator.common.redlinkserver;

import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.GadgetDialog;
import com.fenvavio.utils.dialogs.GadgetList;
import com.fenvavio.utils.dialogs.GadgetText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings("nls")
public class RedlinkServerJtagConfigDialog extends GadgetDialog
{

	public RedlinkServerJtagConfigDialog(Shell parentShell, String[] lines)
	{
		super(parentShell, "JTAG Config", "Configure JTAG");
		setData(getData(lines));
	}

	private GadgetData[] getData(String[] values)
	{
		return new GadgetData[] {
			new GadgetList(null, SWT.BORDER, "Jtag entries", "List of jtag entries", values),
			new GadgetText(null, SWT.BORDER, "Enter jtag TAP ID index")
		};
	}

	public String getIndex()
	{
		return getData()[1].getValue();
	}
}

/*
 * Lets a table edit only the IR length column of JTAG entries: getValue reads the entry's text for
 * that column using the dialog's column type, and modify writes the edited string back to the
 * entry and then calls the dialog's setInput.
 */
package com.fenvavio.debugcommon.jtag;

import com.fenvavio.debugcommon.interfaces.IJtagEntry;

import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.swt.widgets.TableItem;

public class JtagConfigCellModifier implements ICellModifier
{
	JtagConfigDialog jtagConfigDialog;

	public JtagConfigCellModifier(JtagConfigDialog jtagConfigDialog)
	{
		this.jtagConfigDialog = jtagConfigDialog;
	}

	public boolean canModify(Object element, String property)
	{
		if (JtagConfigDialog.PROP_IRLENGTH.equals(property))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public Object getValue(Object element, String property)
	{
		if (JtagConfigDialog.PROP_IRLENGTH.equals(property))
		{
			if (element instanceof IJtagEntry)
			{
				IJtagEntry entry = (IJtagEntry)element;
				return entry.getText(jtagConfigDialog.getColumnType(property));
			}
			else
			{
				return null;
			}
		}
		else
		{
			return null;
		}
	}

	public void modify(Object element, String property, Object value)
	{
		if (element == null)
		{
			return;
		}

		if (JtagConfigDialog.PROP_IRLENGTH.equals(property))
		{
			// Unlike getValue, modify is handed the table item rather than the entry, so the entry
			// is taken from the item's data.
			TableItem item = (TableItem) element;
			IJtagEntry entry = (IJtagEntry) item.getData();
			entry.setIrLength((String)value);
			jtagConfigDialog.setInput();
		}
	}

}

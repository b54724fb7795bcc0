/*
 * Gives the text of each cell of the JTAG configuration table: the entry's text for the type of
 * the shown column.
 */
package com.fenvavio.debugcommon.jtag;

import com.fenvavio.debugcommon.interfaces.IJtagEntry;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class JtagConfigLabelProvider extends LabelProvider implements ITableLabelProvider {

	private final JtagConfigDialog dialog;

	public JtagConfigLabelProvider(JtagConfigDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		return ((IJtagEntry) element).getText(dialog.getColumnType(columnIndex));
	}
}

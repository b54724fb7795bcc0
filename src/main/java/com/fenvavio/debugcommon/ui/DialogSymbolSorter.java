/*
 * Orders SymbolWrapper rows by name, address or size, depending on the chosen column, and flips
 * the result for descending order. Each doSort call toggles the direction, so the first call
 * yields ASCENDING.
 */
package com.fenvavio.debugcommon.ui;

import com.fenvavio.utils.general.SymbolWrapper;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

public class DialogSymbolSorter extends ViewerComparator {

	/**
	 * These values go straight to Table.setSortDirection, and they match SWT.UP and SWT.DOWN.
	 */
	public static final int ASCENDING = SWT.UP;
	public static final int DESCENDING = SWT.DOWN;

	private int direction = DESCENDING;
	private int column = -1;

	public void doSort(int column) {
		if (direction == ASCENDING) {
			direction = DESCENDING;
		} else {
			direction = ASCENDING;
		}
		this.column = column;
	}

	public int getDirection() {
		return direction;
	}

	@SuppressWarnings("boxing")
	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		int rc = 0;

		Assert.isTrue((e1 instanceof SymbolWrapper) && (e2 instanceof SymbolWrapper));

		SymbolWrapper s1 = (SymbolWrapper) e1;
		SymbolWrapper s2 = (SymbolWrapper) e2;

		switch (column) {
		case 0:
			rc = s1.getSymbol().getName().compareToIgnoreCase(s2.getSymbol().getName());
			break;
		case 1:
			rc = s1.getSymbol().getAddress().getValue().compareTo(s2.getSymbol().getAddress().getValue());
			break;
		case 2:
			// Size difference: sizes 8 and 4 give 4, which descending order turns into -4.
			rc = (int)(s1.getSymbol().getSize()-s2.getSymbol().getSize());
			break;
		default:
			// An unset column (-1) leaves the order unchanged.
			rc=0;
			break;
		}
		// If descending order, flip the direction
		if (direction == DESCENDING) {
			rc = -rc;
		}
		return rc;
	}
}

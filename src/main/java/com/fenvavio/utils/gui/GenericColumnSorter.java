/*
 * Sorts a table viewer by one column: installed as the viewer's comparator, it orders the rows
 * through doCompare in the current direction, and a click on the column header flips the
 * direction.
 */
package com.fenvavio.utils.gui;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TableColumn;

public abstract class GenericColumnSorter extends ViewerComparator {

	public static final int ASC = 1;
	public static final int DESC = -1;

	private final ColumnViewer viewer;
	private final TableColumn column;
	private final int type;
	private int direction = ASC;

	/**
	 * @param type The column type, handed to doCompare
	 */
	public GenericColumnSorter(ColumnViewer viewer, TableColumn column, int type) {
		this.viewer = viewer;
		this.column = column;
		this.type = type;
		column.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				GenericColumnSorter me = GenericColumnSorter.this;
				setSorter(me, viewer.getComparator() == me ? -direction : ASC);
			}
		});
	}

	/**
	 * Makes the sorter the viewer's comparator, sorting in this direction.
	 * @param dir ASC (1) or DESC (-1)
	 */
	public void setSorter(GenericColumnSorter sorter, int dir) {
		sorter.direction = dir;
		sorter.column.getParent().setSortColumn(sorter.column);
		sorter.column.getParent().setSortDirection(dir == ASC ? SWT.UP : SWT.DOWN);
		if (viewer.getComparator() == sorter) {
			viewer.refresh();
		} else {
			viewer.setComparator(sorter);
		}
	}

	@Override
	public int compare(Viewer v, Object e1, Object e2) {
		return direction * doCompare(v, e1, e2, type);
	}

	/**
	 * @return The order of the two elements for ascending sorting
	 */
	protected abstract int doCompare(Viewer viewer, Object e1, Object e2, int type);
}

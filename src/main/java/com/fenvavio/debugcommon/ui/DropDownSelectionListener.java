/*
 * Attaches a pop-up menu of radio items to a drop-down ToolItem: add() fills the menu, and a click
 * on the item's arrow shows the menu just below the item. Choosing an entry hands its label text
 * to the callback registered for it.
 */
package com.fenvavio.debugcommon.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;

public class DropDownSelectionListener extends SelectionAdapter {

	public interface IDDExecute {
		public void executeCommand(String cmd);
	}

	private final Menu menu;

	public DropDownSelectionListener(ToolItem dropdown) {
		menu = new Menu(dropdown.getParent().getShell());
	}

	public void add(String label,final IDDExecute callback, boolean selected) {
		// A null label adds a separator, and the callback and selected flag are then ignored.
		if(label==null) {
			new MenuItem(menu, SWT.SEPARATOR);
		} else {
			MenuItem menuItem = new MenuItem(menu, SWT.RADIO);
			menuItem.setText(label);
			menuItem.setSelection(selected);
			menuItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					MenuItem chosen = (MenuItem) event.widget;
					callback.executeCommand(chosen.getText());
				}
			});
		}
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		// Only the arrow part opens the menu; clicks on the button part do nothing here.
		if (event.detail == SWT.ARROW) {
			ToolItem item = (ToolItem) event.widget;
			Rectangle rect = item.getBounds();
			Point pt = item.getParent().toDisplay(new Point(rect.x, rect.y));
			menu.setLocation(pt.x, pt.y + rect.height);
			menu.setVisible(true);
		}
	}
}

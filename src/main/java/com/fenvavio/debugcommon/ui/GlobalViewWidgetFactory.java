/*
 * Builds, but does not open, a checked selection dialog listing global symbols. It pre-checks
 * every symbol whose name exactly matches the text of an expression already registered with the
 * expression manager.
 */
package com.fenvavio.debugcommon.ui;

import com.fenvavio.utils.general.SymbolWrapper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.IExpressionManager;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.dialogs.SelectionDialog;

public class GlobalViewWidgetFactory {
	public static SelectionDialog createDialog(List<SymbolWrapper> globals, IExpressionManager expManager) {

		CheckedTableSelectionDialog dialog = new CheckedTableSelectionDialog(Display.getDefault().getActiveShell(), globals);
		dialog.setTitle(Messages.GlobalViewWidgetFactory_0);
		dialog.setInput(globals);
		List<SymbolWrapper> selectedElements = new ArrayList<SymbolWrapper>();

		// With a null manager nothing is pre-checked.
		if (expManager != null) {
			for (SymbolWrapper global : globals) {
				for (IExpression exp : expManager.getExpressions()) {
					// Matching is exact and case-sensitive, and a symbol matched by several
					// expressions is added once per match.
					if (exp.getExpressionText().equals(global.getName())) {
						selectedElements.add(global);
					}
				}
			}
		}
		dialog.setInitialElementSelections(selectedElements);
		return dialog;
	}
}

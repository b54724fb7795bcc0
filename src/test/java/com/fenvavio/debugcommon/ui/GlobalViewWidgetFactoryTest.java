/*
 * Tests the selection dialog that GlobalViewWidgetFactory.createDialog builds over a list of
 * global symbols, driving its table, filter text and OK button directly instead of through a user.
 * symbol() makes the symbols, find() locates widgets anywhere in the dialog's shell, and rows()
 * turns each table row into "name|address|size|checked", so expected contents compare as plain
 * strings. Each test runs inside the IDE through IdeExtension, does its widget work in
 * Display.syncExec, keeps what was thrown there and rethrows it on the test thread.
 */
package com.fenvavio.debugcommon.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.core.IBinaryParser.ISymbol;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IExpressionManager;
import org.eclipse.debug.core.model.IWatchExpression;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.fenvavio.utils.general.SymbolWrapper;
import com.fenvavio.debugcommon.test.IdeExtension;

@ExtendWith(IdeExtension.class)
class GlobalViewWidgetFactoryTest {

	private static SymbolWrapper symbol(String name, long address, long size) {
		IAddress addr = new IAddress() {
			@Override
			public BigInteger getValue() {
				return BigInteger.valueOf(address);
			}

			@Override
			public String toHexAddressString() {
				return "0x" + Long.toHexString(address); //$NON-NLS-1$
			}

			@Override
			public int compareTo(Object o) {
				return getValue().compareTo(((IAddress) o).getValue());
			}
		};
		ISymbol sym = new ISymbol() {
			@Override
			public String getName() {
				return name;
			}

			@Override
			public IAddress getAddress() {
				return addr;
			}

			@Override
			public long getSize() {
				return size;
			}
		};
		return new SymbolWrapper(sym, Map.of("main.c", new HashSet<>(Set.of(12)))); //$NON-NLS-1$
	}

	/**
	 * Depth-first over all descendants in child order; a match that is itself a Composite is still
	 * searched, so nested matches follow their parent in the result.
	 */
	private static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Composite composite) {
				found.addAll(find(composite, type));
			}
		}
		return found;
	}

	/**
	 * Reads only the first three columns plus the check state; for example the first row of the
	 * first test gives "alpha|0x20000000|4|false".
	 */
	private static List<String> rows(Table table) {
		return Arrays.stream(table.getItems()).map(i -> i.getText(0) + "|" + i.getText(1) + "|" + i.getText(2) + "|" + i.getChecked()).toList(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	void dialogListsPrechecksMarksDuplicatesFiltersAndReturnsTheChecked() throws Throwable {
		// The symbols are given out of order, with two named beta at different addresses; the
		// table is expected to list alpha, beta, beta, gamma.
		List<SymbolWrapper> globals = List.of(symbol("gamma", 0x20000030L, 1), symbol("beta", 0x20000010L, 8), //$NON-NLS-1$ //$NON-NLS-2$
				symbol("alpha", 0x20000000L, 4), symbol("beta", 0x20000020L, 2)); //$NON-NLS-1$ //$NON-NLS-2$
		// A watch expression named gamma is what makes the dialog show gamma already checked; the
		// finally removes it so the shared expression manager holds no leftovers for later tests.
		IExpressionManager expressions = DebugPlugin.getDefault().getExpressionManager();
		IWatchExpression watched = expressions.newWatchExpression("gamma"); //$NON-NLS-1$
		expressions.addExpression(watched);
		try {
			// the workbench logs what a syncExec runnable throws instead of passing it on: keep it
			AtomicReference<Throwable> failure = new AtomicReference<>();
			// Building and driving SWT widgets has to happen on the UI thread, so the whole check
			// runs inside syncExec.
			Display.getDefault().syncExec(() -> {
				try {
					check(globals, expressions);
				} catch (Throwable e) {
					failure.set(e);
				}
			});
			if (failure.get() != null) {
				throw failure.get();
			}
		} finally {
			expressions.removeExpression(watched);
		}
	}

	private static void check(List<SymbolWrapper> globals, IExpressionManager expressions) {
		// The text the dialog appends to a name that occurs more than once, as both beta rows
		// show.
		String dup = Messages.DialogColumnProvider_0;
		SelectionDialog dialog = GlobalViewWidgetFactory.createDialog(globals, expressions);
		// Without this, open() would block until the dialog closed and the checks below could not
		// run.
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			Table table = find(dialog.getShell(), Table.class).get(0);
			assertEquals(List.of("alpha|0x20000000|4|false", "beta" + dup + "|0x20000010|8|false", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					"beta" + dup + "|0x20000020|2|false", "gamma|0x20000030|1|true"), rows(table)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// Row 1 is a duplicate beta and carries an image in column 0; row 0, the unique alpha,
			// carries none.
			assertNotNull(table.getItem(1).getImage(0));
			assertNull(table.getItem(0).getImage(0));

			// filter, check the row left, and clear the filter: both checks remain
			Text filter = find(dialog.getShell(), Text.class).get(0);
			// Upper-case "ALP" is expected to keep alpha, so the filter ignores case.
			filter.setText("ALP"); //$NON-NLS-1$
			assertEquals(List.of("alpha|0x20000000|4|false"), rows(table)); //$NON-NLS-1$
			TableItem alpha = table.getItem(0);
			// setChecked alone sends no event; the Selection event with detail CHECK is what a
			// user click sends, and is what lets the dialog record the check.
			alpha.setChecked(true);
			Event check = new Event();
			check.item = alpha;
			check.detail = SWT.CHECK;
			table.notifyListeners(SWT.Selection, check);
			filter.setText(""); //$NON-NLS-1$
			// containsAll rather than equals: only the check state of these two rows matters here.
			assertTrue(rows(table).containsAll(List.of("alpha|0x20000000|4|true", "gamma|0x20000030|1|true"))); //$NON-NLS-1$ //$NON-NLS-2$

			// OK while a checked row is filtered out still returns it
			filter.setText("gam"); //$NON-NLS-1$
			assertEquals(List.of("gamma|0x20000030|1|true"), rows(table)); //$NON-NLS-1$
			// The OK button is found by the OK_ID kept in its data, not by its label.
			Button ok = find(dialog.getShell(), Button.class).stream().filter(b -> Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData())).findFirst().get();
			ok.notifyListeners(SWT.Selection, new Event());
			// alpha is hidden by the "gam" filter at this point, yet is still expected in the
			// result.
			assertEquals(Set.of("alpha", "gamma"), //$NON-NLS-1$ //$NON-NLS-2$
					Arrays.stream(dialog.getResult()).map(s -> ((SymbolWrapper) s).getName()).collect(java.util.stream.Collectors.toSet()));
		} finally {
			// Pressing OK may already have closed the dialog, leaving no shell; closing only when
			// a shell remains avoids a second close.
			if (dialog.getShell() != null) {
				dialog.close();
			}
		}
	}

	/** Where JFace keeps the style ranges of a table item's first column */
	private static final String STYLE_RANGES = "org.eclipse.jfacestyled_label_key_0"; //$NON-NLS-1$

	@Test
	void duplicateStyleLeavesReusedRowsAndItsFontIsMadeOnceAndDisposed() throws Throwable {
		// No expression manager is passed, and the rows stay unchecked.
		List<SymbolWrapper> globals = List.of(symbol("alpha", 0x20000000L, 4), symbol("beta", 0x20000010L, 8), //$NON-NLS-1$ //$NON-NLS-2$
				symbol("beta", 0x20000020L, 2), symbol("gamma", 0x20000030L, 1)); //$NON-NLS-1$ //$NON-NLS-2$
		AtomicReference<Throwable> failure = new AtomicReference<>();
		Display.getDefault().syncExec(() -> {
			SelectionDialog dialog = GlobalViewWidgetFactory.createDialog(globals, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			try {
				Table table = find(dialog.getShell(), Table.class).get(0);
				// The first style range of row 1, the first beta, holds the font used to mark a
				// duplicate.
				Font italic = ((StyleRange[]) table.getItem(1).getData(STYLE_RANGES))[0].font;
				Text filter = find(dialog.getShell(), Text.class).get(0);
				// Filtering to "b" and back refreshes the rows; the identity check then shows the
				// same Font object is still in use rather than a new one.
				filter.setText("b"); //$NON-NLS-1$
				filter.setText(""); //$NON-NLS-1$
				assertTrue(italic == ((StyleRange[]) table.getItem(1).getData(STYLE_RANGES))[0].font);

				// by size, descending: beta 8, alpha 4, beta 2, gamma 1; alpha takes a row that showed a beta
				table.getColumn(2).notifyListeners(SWT.Selection, new Event());
				// After sorting by size, row 1 now shows alpha, which is not a duplicate.
				assertEquals("alpha|0x20000000|4|false", rows(table).get(1)); //$NON-NLS-1$
				// A row that now shows a unique name must lose the duplicate styling it had.
				assertNull(table.getItem(1).getData(STYLE_RANGES));
				dialog.close();
				// The duplicate font is expected to be disposed together with the dialog.
				assertTrue(italic.isDisposed());
			} catch (Throwable e) {
				failure.set(e);
			} finally {
				// Only reached with an open shell when an assertion failed before the close above.
				if (dialog.getShell() != null) {
					dialog.close();
				}
			}
		});
		// Rethrown on the test thread so the failure from the UI thread fails the test.
		if (failure.get() != null) {
			throw failure.get();
		}
	}
}

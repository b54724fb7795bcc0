/*
 * Opens each preference page by ID in a non-blocking preference dialog and finds its widgets by
 * the text of their labels. It changes them as a user would, presses OK, and checks the value in a
 * store reloaded from the plug-in's instance-scope node. All widget work goes through ui, which
 * runs it on the UI thread and rethrows any failure on the test thread. The dialog field holds the
 * open dialog between calls: ok clears it once OK closes the dialog, and close shuts whatever is
 * left and resets every key the tests write. Two tests call page code directly: the port-list
 * parser and the initializer that carries the non-stop choice into GDB's preferences.
 */
package com.fenvavio.debugcommon.dbgprefs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.emulator.pref.RedlinkPrefPage;
import com.fenvavio.debugcommon.test.IdeExtension;

/**
 * The plug-in's preference pages through the IDE's preference dialog: defaults shown, a changed
 * value stored on OK and read back from a freshly loaded store.
 */
@ExtendWith(IdeExtension.class)
class PreferencePagesTest {

	/**
	 * Prefix shared by every page ID; open appends the page's own part, so "dbgprefs.DbgPrefsPage"
	 * becomes the full ID.
	 */
	private static final String PAGES = "com.fenvavio.debugcommon."; //$NON-NLS-1$

	private PreferenceDialog dialog;

	@AfterEach
	void close() {
		// dialog is null when ok already closed it, so the && skips close; otherwise the dialog is
		// closed on the UI thread.
		ui(() -> dialog != null && dialog.close());
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// Each key any test may write goes back to its default, so a value stored by one test does
		// not change the defaults the next test asserts first.
		for (String key : new String[] { "debug.enable.nonstop", "driver_settle", "redlink_server_port", "genericStubParams", "genericPID" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			store.setToDefault(key);
		}
	}

	/**
	 * Runs work synchronously on the UI thread and returns its result. An exception thrown inside
	 * is caught there, kept, and rethrown here wrapped in a RuntimeException, so it fails the
	 * calling test.
	 */
	private static <T> T ui(Callable<T> work) {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		Display.getDefault().syncExec(() -> {
			try {
				result.set(work.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw new RuntimeException(failure.get());
		}
		return result.get();
	}

	private void open(String pageId) {
		ui(() -> {
			// Opens the dialog on the page with that ID. setBlockOnOpen(false) makes open return
			// at once, so the test thread can go on driving the page.
			dialog = PreferencesUtil.createPreferenceDialogOn(null, PAGES + pageId, null, null);
			dialog.setBlockOnOpen(false);
			return dialog.open();
		});
	}

	/** The control that follows the label of this text in the page */
	private Control field(String label) {
		// text and type call this from inside ui; a syncExec made on the UI thread runs its
		// runnable at once, so the nesting does not block.
		return ui(() -> find((Composite) ((org.eclipse.jface.preference.IPreferencePage) dialog.getSelectedPage()).getControl(), label));
	}

	/**
	 * Depth-first search. A Label with exactly this text yields the next sibling control, the
	 * field it labels. A Button with this text yields itself, as check boxes carry their own text.
	 * A Composite is searched in turn, and null means no match. Label texts keep their '&'
	 * mnemonic, so callers pass "&Debugger executable".
	 */
	private static Control find(Composite parent, String label) {
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Label l && l.getText().equals(label)) {
				return children[i + 1];
			}
			if (children[i] instanceof Button b && b.getText().equals(label)) {
				return b;
			}
			if (children[i] instanceof Composite c && find(c, label) != null) {
				return find(c, label);
			}
		}
		return null;
	}

	private String text(String label) {
		return ui(() -> ((Text) field(label)).getText());
	}

	/** Types the value as a user would: the field is checked on the key stroke */
	private void type(String label, String value) {
		// setText sends no KeyUp, so the KeyUp is sent by hand. That runs the page's check, which
		// decides whether OK stays enabled.
		ui(() -> {
			Text text = (Text) field(label);
			text.setText(value);
			text.notifyListeners(SWT.KeyUp, new Event());
			return null;
		});
	}

	private void check(String label, boolean on) {
		ui(() -> {
			Button box = (Button) field(label);
			// setSelection notifies no listener, so the Selection event is sent explicitly for the
			// page to see the change.
			box.setSelection(on);
			box.notifyListeners(SWT.Selection, null);
			return null;
		});
	}

	/** @return Whether OK could be pressed; it closes the dialog */
	private boolean ok() {
		// OK is found by the ID the dialog keeps as the button's data, not by its label. A
		// disabled OK means the page rejected a value, and the dialog stays open. After pressing
		// it, dialog is set to null so close does not close it again.
		return ui(() -> {
			Button ok = find(dialog.getShell(), IDialogConstants.OK_ID);
			if (!ok.isEnabled()) {
				return false;
			}
			ok.notifyListeners(SWT.Selection, null);
			dialog = null;
			return true;
		});
	}

	/**
	 * Same depth-first search as the label variant; it matches a Button whose data equals the
	 * boxed ID, or returns null.
	 */
	private static Button find(Composite parent, int id) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button b && Integer.valueOf(id).equals(b.getData())) {
				return b;
			}
			if (child instanceof Composite c && find(c, id) != null) {
				return find(c, id);
			}
		}
		return null;
	}

	/** The value as a store newly loaded from the plug-in's preference node reads it */
	private static String reloaded(String key) {
		// A new ScopedPreferenceStore on the plug-in's instance-scope node, so the check reads the
		// node itself rather than the store the page wrote through.
		return new ScopedPreferenceStore(InstanceScope.INSTANCE, Activator.getDefault().getPluginID()).getString(key);
	}

	@Test
	void debuggerPageNonStopReachesGdb() {
		// Clearing non-stop and pressing OK must store "false" and also set GDB's own
		// defaultNonStop preference to false.
		open("dbgprefs.DbgPrefsPage"); //$NON-NLS-1$
		assertEquals("arm-none-eabi-gdb", text("&Debugger executable")); //$NON-NLS-1$ //$NON-NLS-2$
		check("Enable Non-Stop Mode", false); //$NON-NLS-1$
		assertTrue(ok());
		assertEquals("false", reloaded("debug.enable.nonstop")); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(GdbPlugin.getDefault().getPluginPreferences().getBoolean("defaultNonStop")); //$NON-NLS-1$
	}

	@Test
	void probeBootPageStoresSettleTime() {
		open("emulator.pref.LPCLinkPrefPage"); //$NON-NLS-1$
		// The page shows "10" by default; after typing 25 and pressing OK, the node holds "25".
		assertEquals("10", text("LPC-Link DFU boot &wait time")); //$NON-NLS-1$ //$NON-NLS-2$
		type("LPC-Link DFU boot &wait time", "25"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(ok());
		assertEquals("25", reloaded("driver_settle")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void serverPageStoresOnlyPortLists() {
		String label = "Redlink server port (restart required)"; //$NON-NLS-1$
		open("emulator.pref.RedlinkPrefPage"); //$NON-NLS-1$
		assertEquals("3025,3050,3075", text(label)); //$NON-NLS-1$
		// A space-separated list is rejected: OK stays disabled and the stored value keeps its
		// default. The comma list typed next is accepted.
		type(label, "3025 3050"); //$NON-NLS-1$
		assertFalse(ok());
		assertEquals("3025,3050,3075", Activator.getDefault().getPreferenceStore().getString("redlink_server_port")); //$NON-NLS-1$ //$NON-NLS-2$
		type(label, "4000,4001"); //$NON-NLS-1$
		assertTrue(ok());
		assertEquals("4000,4001", reloaded("redlink_server_port")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void genericDriverPageStoresParameters() {
		open("emulator.pref.GenericProbeDriverPrefPage"); //$NON-NLS-1$
		assertEquals("crt_emu_rda", text("&Executable")); //$NON-NLS-1$ //$NON-NLS-2$
		type("&Parameters", "-wire=%s"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(ok());
		assertEquals("-wire=%s", reloaded("genericStubParams")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void dfuProbePageStoresIds() {
		open("emulator.pref.CommonEmuDFUProbePrefPage"); //$NON-NLS-1$
		// The VID field shows the number in decimal, as String.valueOf formats it.
		assertEquals(String.valueOf(0x1FC9), text("&VID")); //$NON-NLS-1$
		type("&PID", "12"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(ok());
		assertEquals("12", reloaded("genericPID")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void portListRule() {
		// extractPorts returns the ports of a comma list, and an empty array for spaces, empty
		// text, an empty entry between commas, or a number beyond the int range such as
		// 99999999999.
		assertArrayEquals(new int[] { 3025, 3050 }, RedlinkPrefPage.extractPorts("3025,3050")); //$NON-NLS-1$
		assertArrayEquals(new int[0], RedlinkPrefPage.extractPorts("3025 3050")); //$NON-NLS-1$
		assertArrayEquals(new int[0], RedlinkPrefPage.extractPorts("")); //$NON-NLS-1$
		assertArrayEquals(new int[0], RedlinkPrefPage.extractPorts("3025,,3050")); //$NON-NLS-1$
		assertArrayEquals(new int[0], RedlinkPrefPage.extractPorts("99999999999")); //$NON-NLS-1$
	}

	@Test
	void restartKeepsTheStoredNonStopChoiceInGdb() {
		// Stores false directly, then reruns the initializer: GDB's defaultNonStop must still
		// follow the stored false afterwards.
		Activator.getDefault().getPreferenceStore().setValue("debug.enable.nonstop", false); //$NON-NLS-1$
		new DbgPrefsInitializer().initializeDefaultPreferences();
		assertFalse(GdbPlugin.getDefault().getPluginPreferences().getBoolean("defaultNonStop")); //$NON-NLS-1$
	}
}

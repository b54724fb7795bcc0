/*
 * Drives TargetDiscovery.jtagDiscovery for a JTAG or SWD launch whose probe comes from the debug
 * stub handler or a server handler. While the test thread blocks inside jtagDiscovery, a thread
 * from answer waits for a matching shell and acts as the user. join then makes sure that thread's
 * recorded observations are complete before the asserts. The cases are: choosing devices in the
 * dialog, reusing the saved chain file, a single core match chosen without a dialog, a probe
 * refused for JTAG, and cores held by another session.
 */
package com.fenvavio.debugcommon.jtag;

import static com.fenvavio.debugcommon.utils.LaunchFixture.answer;
import static com.fenvavio.debugcommon.utils.LaunchFixture.attrs;
import static com.fenvavio.debugcommon.utils.LaunchFixture.button;
import static com.fenvavio.debugcommon.utils.LaunchFixture.config;
import static com.fenvavio.debugcommon.utils.LaunchFixture.genericXml;
import static com.fenvavio.debugcommon.utils.LaunchFixture.session;
import static com.fenvavio.debugcommon.utils.LaunchFixture.talk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.debugcommon.emulator.TargetDiscovery;
import com.fenvavio.debugcommon.emulator.client.RedlinkServerClient;
import com.fenvavio.debugcommon.emulator.common.EmuRedProbe;
import com.fenvavio.debugcommon.emulator.common.Emulators;
import com.fenvavio.debugcommon.emulator.common.NonServerEmulators;
import com.fenvavio.debugcommon.emulator.common.redlinkserver.CmsisDapEmuHandler;
import com.fenvavio.debugcommon.emulator.common.redlinkserver.RedlinkServerEmuHandler;
import com.fenvavio.debugcommon.interfaces.IEmus;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery.ConnectionType;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery.WireType;
import com.fenvavio.debugcommon.test.IdeExtension;
import com.fenvavio.debugcommon.utils.LaunchFixture;
import com.fenvavio.debugcommon.utils.LaunchScriptUtils;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * JTAG/SWD chain discovery: the debug stub's scan (the stand-in's first probe: three devices, the
 * second of unknown IR length) and the server's core list (its CMSIS-DAP probe: cores M4 and M0).
 */
@ExtendWith(IdeExtension.class)
class JtagDiscoveryTest {

	/**
	 * Sets the wire type to JTAG and hands any strings to genericXml. The refused-probe test
	 * passes a text together with the text that replaces it.
	 */
	private static LaunchScriptUtils jtagLaunch(String... replacements) throws Exception {
		Map<String, Object> attrs = attrs();
		attrs.put("com.fenvavio.ctrlcenter.currentWireType", "JTAG"); //$NON-NLS-1$ //$NON-NLS-2$
		return new LaunchScriptUtils(config(attrs, genericXml(replacements)), false, new NullProgressMonitor());
	}

	/** The stub stand-in's probe at this index, as its handler lists it */
	private static IEmus stubProbe(TargetDiscovery td, int index) {
		// The handler is tied to this discovery under the stub's name. The index property on the
		// Emulators entry selects which of the stub's probes is used.
		EmuRedProbe handler = new EmuRedProbe();
		handler.initialize(td, "crt_emu_cm_redlink"); //$NON-NLS-1$
		Emulators probe = new Emulators("emu"); //$NON-NLS-1$
		probe.setProperty(Emulators.sP_INDEX, Integer.toString(index));
		return new NonServerEmulators(probe, handler);
	}

	private static Table table(Control c) {
		return (Table) LaunchFixture.find(c, t -> t instanceof Table);
	}

	/**
	 * Returns -1 when no column carries the title.
	 */
	private static int column(Table table, String title) {
		for (int i = 0; i < table.getColumnCount(); i++) {
			if (title.equals(table.getColumn(i).getText())) {
				return i;
			}
		}
		return -1;
	}

	@Test
	void stubScanIsChosenInTheDialogSavedAndReused() throws Exception {
		TargetDiscovery td = jtagLaunch().getTargetDiscovery();
		td.setSelectedEmulator(stubProbe(td, 0));
		// Removing any saved chain file forces a fresh scan, so the dialog must open.
		td.deleteJtagConfigFile();

		AtomicReference<String> seen = new AtomicReference<String>();
		Thread user = answer(shell -> shell.getData() instanceof JtagConfigDialog, shell -> { //$NON-NLS-1$
			Table table = table(shell);
			TableItem[] rows = table.getItems();
			Button ok = button(shell, "OK"); //$NON-NLS-1$
			// Records the row count, the first row's Name and whether OK is enabled before any
			// edit. The expected value is "3 ARM Cortex-M3/M4 JTAG-DP false", because device 1
			// still lacks an IR length.
			seen.set(rows.length + " " + rows[0].getText(column(table, "Name")) + " " + ok.isEnabled()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// the unknown IR length is entered, then the third device checked
			new JtagConfigCellModifier((JtagConfigDialog) shell.getData()).modify(rows[1], JtagConfigDialog.PROP_IRLENGTH, "7"); //$NON-NLS-1$
			rows = table.getItems();
			rows[2].setChecked(true);
			// setChecked alone fires no event, so a Selection event with detail SWT.CHECK is sent
			// to let the table's listener register the new active device.
			Event check = new Event();
			check.item = rows[2];
			check.detail = SWT.CHECK;
			table.notifyListeners(SWT.Selection, check);
			ok.notifyListeners(SWT.Selection, new Event());
		});
		NullProgressMonitor monitor = new NullProgressMonitor();
		// Blocks until the dialog closes; the join that follows makes seen safe to read.
		td.jtagDiscovery(null, monitor);
		user.join();

		assertEquals("3 ARM Cortex-M3/M4 JTAG-DP false", seen.get()); // OK waits for the IR length
		assertFalse(monitor.isCanceled());
		File saved = td.getJtagConfigFile();
		String text = Files.readString(saved.toPath());
		// The entered length 7 is saved for device 1, and the checked device 2 carries the "*".
		assertTrue(text.contains("1. ID: 0x6413041 IR Length: 7"), text);
		assertTrue(text.contains("2. ID: 0x1BA01477 IR Length: 5*"), text);
		// The stub parameter points the scan at the saved file by its absolute path.
		assertEquals("-wire=jtag -scan \"" + saved.getAbsolutePath() + "\"", //$NON-NLS-1$ //$NON-NLS-2$
				td.getStubParameter(ConnectionType.DEBUGGING, WireType.JTAG));

		// the same chain again: the saved choice stands, no dialog
		TargetDiscovery again = jtagLaunch().getTargetDiscovery();
		again.setSelectedEmulator(stubProbe(again, 0));
		AtomicReference<String> opened = new AtomicReference<String>();
		// If a dialog did open, this thread would record it and close it; opened staying null
		// shows the saved chain was reused.
		Thread watch = answer(shell -> shell.getData() instanceof JtagConfigDialog, shell -> { //$NON-NLS-1$
			opened.set("opened"); //$NON-NLS-1$
			shell.close();
		});
		again.jtagDiscovery(null, monitor);
		assertFalse(monitor.isCanceled());
		assertEquals(null, opened.get());
		// No dialog comes for the watcher to answer, so it is interrupted rather than joined.
		watch.interrupt();
		// Reusing the chain must not rewrite the file.
		assertEquals(text, Files.readString(saved.toPath()));
	}

	@Test
	void serverCoreListChoiceGivesCoreIndex() throws Exception {
		TargetDiscovery td = jtagLaunch().getTargetDiscovery();
		CmsisDapEmuHandler handler = new CmsisDapEmuHandler(null);
		handler.initialize(td, null);
		// Asks the running server for its probes through the CMSIS-DAP handler.
		IEmus[] probes = handler.discoverEmulators(new NullProgressMonitor());
		assertEquals(1, probes.length); // the CMSIS-DAP probe only
		td.setSelectedEmulator(probes[0]);
		td.deleteJtagConfigFile();

		NullProgressMonitor monitor = new NullProgressMonitor();
		// With "Cortex-M0" as the target, exactly one core of the two matches, so it is chosen
		// without a dialog.
		td.jtagDiscovery("Cortex-M0", monitor); // one core matches the target: no dialog //$NON-NLS-1$
		assertFalse(monitor.isCanceled());
		// The parameter names the probe handle and the index of the chosen core.
		assertEquals("-ProbeHandle=1 -CoreIndex=16", probes[0].getStubParameter(ConnectionType.DEBUGGING, WireType.JTAG)); //$NON-NLS-1$
	}

	@Test
	void serverProbeWithoutJtagIsRefused() throws Exception {
		// Sets internal.debug.interface to jtag in the generated XML, so the target asks for a
		// wire the Redlink probe does not offer.
		TargetDiscovery td = jtagLaunch("\"internal.debug.interface\" value=\"\"", "\"internal.debug.interface\" value=\"jtag\"") //$NON-NLS-1$ //$NON-NLS-2$
				.getTargetDiscovery();
		RedlinkServerEmuHandler handler = new RedlinkServerEmuHandler(null);
		handler.initialize(td, null);
		IEmus[] probes = handler.discoverEmulators(new NullProgressMonitor());
		assertEquals(1, probes.length); // the Redlink probe only
		td.setSelectedEmulator(probes[0]);

		AtomicReference<String> message = new AtomicReference<String>();
		// Here the shell is matched by its title, "Redlink Server".
		Thread user = answer("Redlink Server", shell -> { //$NON-NLS-1$
			Control label = LaunchFixture.find(shell, c -> c instanceof Label && ((Label) c).getText().startsWith("Use of JTAG")); //$NON-NLS-1$
			// A missing label yields an empty string, so the assertion below fails with its
			// message instead of a NullPointerException.
			message.set(label == null ? "" : ((Label) label).getText()); //$NON-NLS-1$
			shell.close();
		});
		NullProgressMonitor monitor = new NullProgressMonitor();
		td.jtagDiscovery(null, monitor);
		user.join();
		// The refusal cancels the monitor so the launch stops.
		assertTrue(monitor.isCanceled());
		assertTrue(message.get().contains("Use of JTAG with 'LPC-Link Probe v1.3' is not currently supported."), message.get()); //$NON-NLS-1$
	}

	@Test
	void serverCoresHeldByAnotherSessionBringTheWarning() throws Exception {
		Map<String, Object> attrs = attrs();
		// The same warning path is taken for SWD.
		attrs.put("com.fenvavio.ctrlcenter.currentWireType", "SWD"); //$NON-NLS-1$ //$NON-NLS-2$
		TargetDiscovery td = new LaunchScriptUtils(config(attrs, genericXml()), false, new NullProgressMonitor()).getTargetDiscovery();
		// Makes sure the server is running before the other session connects to it.
		RedlinkServerClient.getRedlinkServer(); // the server runs
		try (Socket other = session()) { // another debug session holds the probe's cores
			// Sent in this order over a raw session: list the probes, open probe 1, connect SWD,
			// then configure its cores. The socket stays open for the whole try block, so the
			// cores stay held throughout discovery.
			for (String cmd : new String[] { "ProbeList", "ProbeOpenByIndex 1 null", "WireSwdConnect 1", "CoreConfig 1" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				talk(other, cmd);
			}
			CmsisDapEmuHandler handler = new CmsisDapEmuHandler(null);
			handler.initialize(td, null);
			IEmus[] probes = handler.discoverEmulators(new NullProgressMonitor());
			td.setSelectedEmulator(probes[0]);
			AtomicReference<String> message = new AtomicReference<String>();
			// Matches any shell that contains a label starting "No debug targets available".
			Thread user = answer(shell -> LaunchFixture.find(shell, c -> c instanceof Label && ((Label) c).getText().startsWith("No debug targets available")) != null, //$NON-NLS-1$
					shell -> {
						message.set(((Label) LaunchFixture.find(shell, c -> c instanceof Label && ((Label) c).getText().startsWith("No debug targets"))).getText()); //$NON-NLS-1$
						// Choosing Cancel is what leaves the monitor canceled.
						LaunchFixture.click(button(shell, "Cancel")); //$NON-NLS-1$
					});
			NullProgressMonitor monitor = new NullProgressMonitor();
			td.jtagDiscovery(null, monitor);
			user.join();
			assertTrue(monitor.isCanceled());
			assertTrue(message.get().contains("All SWD targets are currently connected to other debug sessions"), message.get()); //$NON-NLS-1$
		}
	}
}

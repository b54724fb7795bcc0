/*
 * Drives probe boots in the running IDE against a simulated USB probe whose state is a text file
 * in the temp folder. Tests write that file, start a boot through the menu command or
 * BootProbeUtility, answer each dialog from the test thread, then read the file back to see the
 * probe's mode. Dialogs are found by polling the UI thread for their title and answered by
 * pressing the button with a matching label. Direct boots run in a CompletableFuture, since
 * bootProbes returns only after its dialogs are answered. After each test the state file is
 * deleted, every probe handler is enabled again and the boot preferences return to their defaults.
 */
package com.fenvavio.debugcommon.emulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.emulator.common.RedlinkData;
import com.fenvavio.debugcommon.interfaces.IEmuProbeHandler;
import com.fenvavio.utils.general.Utils;
import com.fenvavio.debugcommon.test.IdeExtension;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The boot of a probe in DFU mode (the simulated probe of stubs/bin/dfu-util and lsusb, whose
 * state file the tests write): the boot command, a boot that does not finish, the boot by name,
 * and the Redlink image and boot choices.
 */
@ExtendWith(IdeExtension.class)
class BootProbeInIdeTest {

	/**
	 * Shared by the tests and the simulated probe tools; deleted after each test so no state
	 * carries over.
	 */
	private static final File STATE = new File(System.getProperty("java.io.tmpdir"), "usbprobe.state");

	private static IPreferenceStore prefs() {
		return Activator.getDefault().getPreferenceStore();
	}

	/** The workbench suspends the job manager while it starts; the boot job is joined only once it runs jobs */
	@BeforeEach
	void jobsRun() throws InterruptedException {
		// Waits at most 600 × 100 ms, about a minute.
		for (int i = 0; i < 600 && Job.getJobManager().isSuspended(); i++) {
			Thread.sleep(100);
		}
	}

	@AfterEach
	void reset() {
		STATE.delete();
		for (IEmuProbeHandler handler : EmulatorsDB.getHandlers()) {
			handler.setEnabled(true);
		}
		for (String key : new String[] { "driver_settle", "redlink_ask_to_boot", "redlink_boot_state" }) {
			prefs().setToDefault(key);
		}
	}

	/**
	 * Writes the state when one is given, then returns the file's content; probe(null) only reads
	 * it, and fails if the file does not exist.
	 */
	private static String probe(String state) throws Exception {
		if (state != null) {
			Files.writeString(STATE.toPath(), state);
		}
		return Files.readString(STATE.toPath());
	}

	/** Runs the boot probes command as the menu entry does, in the workbench window */
	private static void bootCommand() {
		// The first workbench window is activated so the command runs in its context, as it would
		// from the menu.
		Display.getDefault().syncExec(() -> {
			try {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
				window.getShell().forceActive();
				window.getService(IHandlerService.class).executeCommand("com.fenvavio.debugcommon.commands.bootProbes", null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Waits for the dialog of that title to open */
	private static Shell dialog(String title) throws InterruptedException {
		// Polls every 100 ms, up to 600 times, for a visible shell with exactly this title; if
		// several match, the last one listed is kept. The assertion fails the test when none
		// appears.
		AtomicReference<Shell> found = new AtomicReference<>();
		for (int i = 0; i < 600 && found.get() == null; i++) {
			Thread.sleep(100);
			Display.getDefault().syncExec(() -> {
				for (Shell shell : Display.getDefault().getShells()) {
					if (shell.isVisible() && title.equals(shell.getText())) {
						found.set(shell);
					}
				}
			});
		}
		assertTrue(found.get() != null, "no dialog " + title);
		return found.get();
	}

	private static void collect(Control control, List<Control> all) {
		all.add(control);
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				collect(child, all);
			}
		}
	}

	/** Reads the dialog's message, then presses its button of that label */
	private static String answer(Shell shell, String button) {
		// Label texts are concatenated in tree order with no separator. The button match ignores
		// '&' mnemonics and presses only the first match. If nothing matches, nothing is pressed
		// and the text is still returned.
		AtomicReference<String> text = new AtomicReference<>("");
		Display.getDefault().syncExec(() -> {
			List<Control> all = new ArrayList<>();
			collect(shell, all);
			for (Control control : all) {
				if (control instanceof Label label) {
					text.set(text.get() + label.getText());
				}
			}
			for (Control control : all) {
				if (control instanceof Button b && b.getText().replace("&", "").equals(button)) {
					b.notifyListeners(SWT.Selection, new Event());
					return;
				}
			}
		});
		return text.get();
	}

	@Test
	void bootCommandBootsTheChosenProbe() throws Exception {
		// A probe in DFU mode is attached. The command first asks which probes to boot, and only
		// the entry checked in the table is booted.
		probe("attached = 1fc9:000c\nmode = dfu\n");
		bootCommand();
		Shell choice = dialog("Debug probe selection");
		List<String> offered = new ArrayList<>();
		Display.getDefault().syncExec(() -> {
			List<Control> all = new ArrayList<>();
			collect(choice, all);
			for (Control control : all) {
				if (control instanceof Table table) {
					for (TableItem item : table.getItems()) {
						offered.add(item.getText());
						item.setChecked(item.getText().equals("Redlink"));
					}
				}
			}
		});
		assertTrue(offered.contains("Redlink"), offered.toString());
		answer(choice, "OK");

		String summary = answer(dialog("Probe Boot"), "OK");
		assertTrue(summary.contains("successfully booted") && summary.contains("Redlink"), summary);
		assertFalse(summary.contains("Unable"), summary);
		// The simulated probe records a boot by changing its mode and reporting a different id.
		assertTrue(probe(null).contains("mode = booted") && probe(null).contains("booted = 1fc9:0090"), probe(null));

		// The probe now shows its booted id: with the server probes (whose boot starts the
		// server) disabled, nothing is left to boot
		for (IEmuProbeHandler handler : EmulatorsDB.getHandlers()) {
			handler.setEnabled(handler.getName().equals("Redlink"));
		}
		bootCommand();
		String none = answer(dialog("Boot Debug Probes"), "OK");
		assertTrue(none.contains("no Debug Probes that need booting"), none);
	}

	@Test
	void bootThatDoesNotFinishIsAbortedAndReportedFailedOnce() throws Exception {
		// switch = no keeps the probe from leaving DFU mode, and a settle time of 1 keeps the wait
		// short.
		probe("attached = 1fc9:000c\nswitch = no\n");
		prefs().setValue("driver_settle", 1);
		// Both names match the one handler, which is booted once
		CompletableFuture<String> result = CompletableFuture.supplyAsync(() -> new BootProbeUtility()
				.bootProbes(null, "Boot", new String[] { "Redlink", "Red.ink" }, new NullProgressMonitor()));
		// First comes the timeout question, answered Yes, then a question about the boot log,
		// answered No, then the summary, which names the handler once.
		String timeout = answer(dialog("Redlink"), "Yes");
		assertTrue(timeout.contains("Timeout waiting for Redlink"), timeout);
		answer(dialog("Redlink"), "No"); // no boot log
		String summary = answer(dialog("Probe Boot"), "OK");
		assertEquals("Unable to boot the following probes:\n'Redlink'", summary);
		// bootProbes returns null here, as it also does after the successful boot in the next
		// test.
		assertNull(result.get(10, TimeUnit.SECONDS));
		assertTrue(probe(null).contains("mode = dfu"), probe(null));
	}

	@Test
	void bootProbesByNameBootsWithoutDialog() throws Exception {
		probe("attached = 1fc9:000c\n");
		CompletableFuture<String> result = CompletableFuture.supplyAsync(() -> new BootProbeUtility()
				.bootProbes(null, "Boot", new String[] { "Red.ink" }, new NullProgressMonitor()));
		String summary = answer(dialog("Probe Boot"), "OK");
		assertEquals("The following probes have been successfully booted:\n 'Redlink'", summary);
		assertNull(result.get(10, TimeUnit.SECONDS));
		assertTrue(probe(null).contains("mode = booted"), probe(null));
	}

	@Test
	void redlinkImageAndBootChoice() throws Exception {
		RedlinkData redlink = new RedlinkData();
		// The highest version among the placeholder images of the stand-in install
		assertEquals("LPC43xx_CMSIS_DAP_V5_361.bin.hdr", redlink.getImageName());

		// With asking off, shouldBeBooted just returns the stored boot state.
		prefs().setValue("redlink_boot_state", false);
		assertFalse(redlink.shouldBeBooted());
		prefs().setValue("redlink_boot_state", true);
		assertTrue(redlink.shouldBeBooted());

		// Asked: "No" with "Remember my decision" is kept and asking stops
		prefs().setValue("redlink_ask_to_boot", true);
		// With asking on, shouldBeBooted shows a question and waits for the answer, so it runs off
		// the test thread. The check box gets an explicit Selection event because setSelection
		// sends none.
		CompletableFuture<Boolean> asked = CompletableFuture.supplyAsync(redlink::shouldBeBooted);
		Shell question = dialog("Boot Redlink?");
		Display.getDefault().syncExec(() -> {
			List<Control> all = new ArrayList<>();
			collect(question, all);
			for (Control control : all) {
				if (control instanceof Button b && (b.getStyle() & SWT.CHECK) != 0) {
					b.setSelection(true);
					b.notifyListeners(SWT.Selection, new Event());
				}
			}
		});
		answer(question, "No");
		// No with the box ticked returns false, stores false as the boot state and turns asking
		// off.
		assertFalse(asked.get(10, TimeUnit.SECONDS));
		assertFalse(prefs().getBoolean("redlink_ask_to_boot"));
		assertFalse(prefs().getBoolean("redlink_boot_state"));
	}

	@Test
	void redlinkImageVersionsWithLeadingZerosAreLower() throws Exception {
		// Minor versions with a leading zero are decimal: all below V5_361, in any listing order
		List<File> lower = new ArrayList<>();
		// Files V5_08, V5_019, V5_079 and V5_098 are created beside the installed images and
		// removed in finally whatever the outcome, so the bin folder is left as it was.
		for (String minor : new String[] { "08", "019", "079", "098" }) {
			lower.add(new File(Utils.getInstallHome().append("bin").toFile(), "LPC43xx_CMSIS_DAP_V5_" + minor + ".bin.hdr"));
		}
		try {
			for (File file : lower) {
				file.createNewFile();
			}
			assertEquals("LPC43xx_CMSIS_DAP_V5_361.bin.hdr", new RedlinkData().getImageName());
		} finally {
			for (File file : lower) {
				file.delete();
			}
		}
	}
}

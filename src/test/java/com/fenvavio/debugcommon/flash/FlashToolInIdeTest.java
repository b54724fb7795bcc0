/*
 * Drives the flash tool inside a running IDE. A workspace project is given MCU and CDT preferences
 * and a small image built with binutils. The flash dialog is opened on the UI thread, a driver
 * sets it up and Run is pressed, then the test thread polls the shells for the result dialog,
 * answering the probe chooser on the way, and reads the flash console's text and colours. Other
 * tests build the flash tab of a launch configuration, or single property widgets, directly in
 * shells of their own. Shared state is the static probeSerial read by the chooser answer and the
 * simulated flash files in the temp directory; @Order puts the confirm test after all the others.
 */
package com.fenvavio.debugcommon.flash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.debugcommon.emulator.CRTLaunchConfigHandler;
import com.fenvavio.debugcommon.emulator.EmulatorsDB;
import com.fenvavio.debugcommon.emulator.NXPLaunchConfigUtils;
import com.fenvavio.debugcommon.emulator.linux.LinuxEmuRedlinkServer;
import com.fenvavio.debugcommon.interfaces.IEmuProbeHandler;
import com.fenvavio.debugcommon.test.IdeExtension;
import com.fenvavio.debugcommon.ui.properties.AbstractUIProperty;
import com.fenvavio.debugcommon.ui.properties.IDirtyable;
import com.fenvavio.debugcommon.utils.LaunchFixture;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.ui.console.IConsoleDocumentPartitioner;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.osgi.service.prefs.Preferences;

/**
 * The GUI flash tool in the running IDE: the standalone dialog of the LinkServer handler, its
 * operations run through the debug-stub stand-in, the result dialogs and the flash console.
 */
@ExtendWith(IdeExtension.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FlashToolInIdeTest {

	/** A project with MCU settings (flash 0x0, 512 KiB) and app.axf (6008 bytes at 0x0) built by binutils */
	static IProject project() throws Exception {
		// The browsing test expands the tree item with this same name.
		return project("flashtool"); //$NON-NLS-1$
	}

	/**
	 * Reuses a project of that name if it exists, but each call rewrites the preferences, the
	 * source and app.axf, so every test starts from the same image whatever ran before.
	 */
	static IProject project(String name) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		Preferences mcu = new ProjectScope(project).getNode(TargetConfig.NODE);
		mcu.put("vendor", "NXP"); //$NON-NLS-1$ //$NON-NLS-2$
		mcu.put("chip", "LPC1768"); //$NON-NLS-1$ //$NON-NLS-2$
		mcu.put("processor", "Cortex-M3"); //$NON-NLS-1$ //$NON-NLS-2$
		// Each region is kind:name:start:size, so RAM is 0x8000 bytes (32 KiB) at 0x10000000 next
		// to the 0x80000-byte flash.
		mcu.put("memory", "Flash:Flash:0x0:0x80000:LPC175x.cfx;Ram:RAM:0x10000000:0x8000"); //$NON-NLS-1$ //$NON-NLS-2$
		mcu.flush();
		Preferences cdt = new ProjectScope(project).getNode(CoreModel.NODE);
		cdt.put("configurations", "Debug"); //$NON-NLS-1$ //$NON-NLS-2$
		cdt.flush();
		File dir = project.getLocation().toFile();
		// Two words plus 6000 fill bytes make 6008 bytes, the count every "Wrote 6008 bytes" check
		// expects; stored little-endian, the first word is 00 10 00 10, which holdsTheImage looks
		// for.
		Files.writeString(new File(dir, "app.s").toPath(), ".text\n.word 0x10001000\n.word 0x101\n.fill 6000,1,0x5a\n"); //$NON-NLS-1$ //$NON-NLS-2$
		run(dir, "arm-none-eabi-as", "-o", "app.o", "app.s"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// -Ttext=0 places the code at address 0, the start of flash, so the image lands where
		// holdsTheImage reads it.
		run(dir, "arm-none-eabi-ld", "-e", "0", "-Ttext=0", "-o", "app.axf", "app.o"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		// Removing any earlier bin lets the conversion test prove that its run created app.bin.
		new File(dir, "app.bin").delete(); //$NON-NLS-1$
		// The files were written outside the resources API, so the workspace must be refreshed
		// before it can see them.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		return project;
	}

	private static void run(File dir, String... command) throws Exception {
		// A nonzero exit of the assembler or linker fails the test here instead of leaving a stale
		// or missing app.axf.
		assertEquals(0, new ProcessBuilder(command).directory(dir).inheritIO().start().waitFor());
	}

	static CRTLaunchConfigHandler handler() {
		return (CRTLaunchConfigHandler) NXPLaunchConfigUtils.findHandle(CRTLaunchConfigHandler.PROBE_ID);
	}

	/** The first control below root of the type that passes the test, or null */
	@SuppressWarnings("unchecked")
	static <T extends Control> T find(Control root, Class<T> type, Predicate<T> test) {
		// Depth-first, root before children, first match wins; a predicate that always answers
		// false therefore visits every control, which closeDialog uses to collect all labels.
		if (type.isInstance(root) && test.test((T) root)) {
			return (T) root;
		}
		if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) {
				T found = find(child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static Shell shell(String title) {
		for (Shell shell : Display.getDefault().getShells()) {
			// Invisible shells are skipped, and of several visible shells with the title the first
			// in the display's order is returned.
			if (shell.isVisible() && title.equals(shell.getText())) {
				return shell;
			}
		}
		return null;
	}

	/** Clicks the radio button or check box with this text (radio siblings are cleared) */
	static void click(Control root, String text, boolean selected) {
		Button button = find(root, Button.class, b -> text.equals(b.getText()));
		assertNotNull(button, text);
		// SWT's setSelection does not clear the other radios of a group as a user click does, so
		// every sibling is cleared first; the cast needs every child of the parent to be a Button.
		if ((button.getStyle() & SWT.RADIO) != 0) {
			for (Control sibling : button.getParent().getChildren()) {
				((Button) sibling).setSelection(false);
			}
		}
		button.setSelection(selected);
		// Setting the selection fires no event, so Selection listeners are notified by hand; every
		// programmatic press in this class does the same.
		button.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Opens the flash dialog of the project (no probe given) on the UI thread without waiting; once
	 * it shows, the driver sets it up, and then Run is pressed.
	 */
	static void runDialog(IProject project, Consumer<Shell> driver) {
		Display display = Display.getDefault();
		display.asyncExec(() -> {
			// The one-element array lets the runnable refer to itself to reschedule.
			Runnable[] drive = new Runnable[1];
			drive[0] = () -> {
				Shell shell = shell("GUI Flash Tool"); //$NON-NLS-1$
				if (shell == null) {
					// Until the dialog shows, the runnable comes back every 100 ms with no limit
					// on the number of tries.
					display.timerExec(100, drive[0]);
					return;
				}
				selectTab(shell, Messages.LinkServerProgramWorkItem_6);
				// Confirm is cleared for every run, so only a driver that sets it again, as the
				// confirm test does, gets the confirm dialog.
				click(shell, Messages.AbstractNXPLaunchConfigHandler_3, false);
				driver.accept(shell);
				Button run = find(shell, Button.class, b -> Messages.AbstractNXPLaunchConfigHandler_17.equals(b.getText()));
				assertTrue(run.isEnabled());
				run.notifyListeners(SWT.Selection, new Event());
			};
			// Queued before openFlashDialog is called, so the polling begins right after the
			// dialog is asked to open.
			display.asyncExec(drive[0]);
			handler().openFlashDialog(project, null);
		});
	}

	/** The serial number of the probe to pick in the chooser; null: the first */
	static String probeSerial;

	/** Picks the probe when the probe chooser shows */
	static void answerProbeChooser() {
		Shell chooser = shell("Probes discovered"); //$NON-NLS-1$
		Table table = chooser == null ? null : find(chooser, Table.class, t -> t.getItemCount() > 0);
		if (table != null) {
			// Column 2 holds the serial number; indexOf gives -1 for a null or unlisted serial,
			// and Math.max turns that into row 0.
			table.setSelection(Math.max(0, Arrays.stream(table.getItems()).map(item -> item.getText(2)).collect(Collectors.toList()).indexOf(probeSerial)));
			table.notifyListeners(SWT.Selection, new Event());
			// OK is pressed only after the selection event, so the chooser has taken the row by
			// then.
			find(chooser, Button.class, b -> IDialogConstants.OK_LABEL.equals(b.getText())).notifyListeners(SWT.Selection, new Event());
		}
	}

	/** Waits for the message dialog of this title (answering the probe chooser), closes it and returns its texts */
	static String closeDialog(String title) throws Exception {
		AtomicReference<String> texts = new AtomicReference<>();
		// Up to 600 rounds of 100 ms each, so about a minute, plus the time spent in each
		// syncExec.
		for (int i = 0; i < 600 && texts.get() == null; i++) {
			Display.getDefault().syncExec(() -> {
				// The chooser is answered every round, since the operation may ask for a probe
				// before any result shows.
				answerProbeChooser();
				Shell shell = null;
				for (Shell open : Display.getDefault().getShells()) {
					// Shells holding a Text are passed over, so the confirm dialog with the same
					// title is not taken for the result; of the shells that match, the last one
					// wins.
					if (open.isVisible() && title.equals(open.getText()) && find(open, Text.class, t -> true) == null) {
						shell = open;
					}
				}
				if (shell != null) {
					List<String> found = new ArrayList<>();
					// The predicate always fails, so every label's text is collected in tree order
					// and find returns null.
					find(shell, Label.class, l -> found.add(l.getText()) && false);
					texts.set(String.join("\n", found)); //$NON-NLS-1$
					shell.close();
				}
			});
			Thread.sleep(100);
		}
		// On timeout, the failure message lists each shell's title, visibility and labels.
		if (texts.get() == null) {
			List<String> open = new ArrayList<>();
			Display.getDefault().syncExec(() -> {
				for (Shell shell : Display.getDefault().getShells()) {
					List<String> found = new ArrayList<>();
					find(shell, Label.class, l -> found.add(l.getText()) && false);
					open.add(shell.getText() + " " + shell.isVisible() + " " + found); //$NON-NLS-1$ //$NON-NLS-2$
				}
			});
			assertNotNull(texts.get(), title + " not among " + open); //$NON-NLS-1$
		}
		return texts.get();
	}

	static MessageConsole console() {
		for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
			// The console is named by the message prefix and the probe name; before any run has
			// created it the result is null, and consoleText would then fail.
			if (console.getName().equals(Messages.AbstractNXPLaunchConfigHandler_23 + handler().getProbeName())) {
				return (MessageConsole) console;
			}
		}
		return null;
	}

	/** The console text, once its output has been written */
	static String consoleText() throws Exception {
		// The fixed sleep is the only wait, so output that arrives after it is not in the text.
		Thread.sleep(1500);
		AtomicReference<String> text = new AtomicReference<>();
		// The document is read on the UI thread.
		Display.getDefault().syncExec(() -> text.set(console().getDocument().get()));
		return text.get();
	}

	static void selectTab(Shell shell, String name) {
		// Only the first CTabFolder is searched; a name that matches no tab changes nothing.
		CTabFolder folder = find(shell, CTabFolder.class, f -> true);
		for (int i = 0; i < folder.getItemCount(); i++) {
			if (folder.getItem(i).getText().equals(name)) {
				folder.setSelection(i);
				folder.notifyListeners(SWT.Selection, new Event());
			}
		}
	}

	static void setFile(Shell shell, String path) {
		// The file combo is identified by its tooltip, not its position.
		Combo file = find(shell, Combo.class, c -> Messages.LinkServerProgramWorkItem_13.equals(c.getToolTipText()));
		file.setText(path);
	}

	/** The debug-stub stand-in's simulated flash of the probe with this serial number */
	static File flash(String serial) {
		// One file per serial in the temp directory, so tests delete it first to make sure the
		// check sees this run's write.
		return new File(System.getProperty("java.io.tmpdir"), "crt_emu_cm_redlink-" + serial + ".flash"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The image's first word, 0x10001000, at flash address 0 */
	static boolean holdsTheImage(File flash) throws Exception {
		byte[] data = flash.isFile() ? Files.readAllBytes(flash.toPath()) : new byte[0];
		// A missing file reads as empty and gives false, and fewer than five bytes also give
		// false.
		return data.length > 4 && data[0] == 0 && data[1] == 0x10 && data[2] == 0 && data[3] == 0x10;
	}

	@Test
	void programsAnAxfFileThroughTheStub() throws Exception {
		IProject project = project();
		String axf = project.getFile("app.axf").getLocation().toOSString(); //$NON-NLS-1$
		flash("JSAQCQEQ").delete(); //$NON-NLS-1$
		runDialog(project, shell -> {
			// The dialog must show the chip from the project's preferences before the file is set.
			assertTrue(find(shell, Label.class, l -> l.getText().equals(Messages.AbstractNXPLaunchConfigHandler_30 + "LPC1768")) != null); //$NON-NLS-1$
			setFile(shell, axf);
		});
		// The result dialog's title is the message prefix plus the file name, and the returned
		// text is all of its labels joined by newlines.
		String result = closeDialog(Messages.LinkServerProgramWorkItem_34 + "app.axf"); //$NON-NLS-1$
		assertTrue(result.contains(Messages.LinkServerFlashWorkItem_7), result);
		String console = consoleText();
		assertTrue(console.contains("Wrote 6008 bytes to flash from 'app.axf'"), console); //$NON-NLS-1$
		assertTrue(holdsTheImage(flash("JSAQCQEQ"))); //$NON-NLS-1$
	}

	@Test
	void programsTheSecondServerProbe() throws Exception {
		IProject project = project();
		String axf = project.getFile("app.axf").getLocation().toOSString(); //$NON-NLS-1$
		flash("00000001").delete(); //$NON-NLS-1$
		// the server's second probe is a Redlink one, whose handler starts disabled
		IEmuProbeHandler redlink = Arrays.stream(EmulatorsDB.getHandlers()).filter(LinuxEmuRedlinkServer.class::isInstance).findFirst().get();
		redlink.setEnabled(true);
		// probeSerial is reset and the handler disabled in finally, so later tests pick the first
		// probe again even when this one fails.
		probeSerial = "00000001"; //$NON-NLS-1$
		try {
			runDialog(project, shell -> setFile(shell, axf));
			String result = closeDialog(Messages.LinkServerProgramWorkItem_34 + "app.axf"); //$NON-NLS-1$
			assertTrue(result.contains(Messages.LinkServerFlashWorkItem_7), result);
		} finally {
			probeSerial = null;
			redlink.setEnabled(false);
		}
		// The console line names the probe chosen by its serial, so it shows the chooser took the
		// second row.
		assertTrue(consoleText().contains("probe LPC-Link Probe v1.3 (00000001)")); //$NON-NLS-1$
		assertTrue(holdsTheImage(flash("00000001"))); //$NON-NLS-1$
	}

	/** The colour of the console text at the first occurrence of the text */
	static int colourOf(String text) throws Exception {
		AtomicReference<Integer> colour = new AtomicReference<>();
		Display.getDefault().syncExec(() -> {
			// Style ranges are asked for at the first occurrence of the text in the whole
			// document.
			int at = console().getDocument().get().indexOf(text);
			IConsoleDocumentPartitioner partitioner = (IConsoleDocumentPartitioner) console().getDocument().getDocumentPartitioner();
			StyleRange[] styles = partitioner.getStyleRanges(at, text.length());
			// RGB hash codes make colours comparable with systemColour; -1 means no style or no
			// foreground colour.
			colour.set(styles.length == 0 || styles[0].foreground == null ? -1 : styles[0].foreground.getRGB().hashCode());
		});
		return colour.get();
	}

	static int systemColour(int id) {
		AtomicReference<Integer> colour = new AtomicReference<>();
		Display.getDefault().syncExec(() -> colour.set(Display.getDefault().getSystemColor(id).getRGB().hashCode()));
		return colour.get();
	}

	/** In a project named as the workspace folder, whose name comes twice in the file's path */
	@Test
	void programsABinConvertedFromTheAxf() throws Exception {
		// Named after the workspace folder's last segment, so the file path holds that name twice;
		// it is deleted at the end since no other test uses it.
		IProject project = project(ResourcesPlugin.getWorkspace().getRoot().getLocation().lastSegment());
		String axf = project.getFile("app.axf").getLocation().toOSString(); //$NON-NLS-1$
		runDialog(project, shell -> {
			setFile(shell, axf);
			// Choosing bin makes the tool convert the axf to app.bin beside it and flash that,
			// with the same 6008 bytes.
			click(shell, "bin", true); //$NON-NLS-1$
		});
		String result = closeDialog(Messages.LinkServerProgramWorkItem_34 + "app.axf"); //$NON-NLS-1$
		assertTrue(result.contains(Messages.LinkServerFlashWorkItem_7), result);
		assertTrue(project.getFile("app.bin").exists()); //$NON-NLS-1$
		String console = consoleText();
		assertTrue(console.contains("Wrote 6008 bytes to flash from 'app.bin'"), console); //$NON-NLS-1$
		project.delete(true, true, null);
	}

	@Test
	void erasesByMassAndSectorsAndChecksBlank() throws Exception {
		IProject project = project();
		// Each pair is the option to click and the console text expected; mass and sector erase
		// both report 128 sectors, and the blank check comes after both erases.
		String[][] runs = { { Messages.LinkServerEraseWorkItem_2, "Erased 128 sector(s)" }, //$NON-NLS-1$
				{ Messages.LinkServerEraseWorkItem_3, "Erased 128 sector(s)" }, //$NON-NLS-1$
				{ Messages.LinkServerEraseWorkItem_4, "Flash is blank" } }; //$NON-NLS-1$
		for (String[] run : runs) {
			runDialog(project, shell -> {
				selectTab(shell, Messages.LinkServerEraseWorkItem_5);
				click(shell, run[0], true);
			});
			String result = closeDialog(Messages.LinkServerEraseWorkItem_10);
			assertTrue(result.contains(Messages.LinkServerFlashWorkItem_7), run[0] + ": " + result);
			String console = consoleText();
			assertTrue(console.contains(run[1]), console);
		}
	}

	/** Last: the handler keeps the confirm option on for program and erase of a launch */
	@Test
	@Order(Integer.MAX_VALUE)
	void confirmShowsTheEditableCommandAndItsScript() throws Exception {
		// Runs after every other test since @Order gives it the highest value, so the confirm
		// option it leaves on reaches no other test.
		IProject project = project();
		String axf = project.getFile("app.axf").getLocation().toOSString(); //$NON-NLS-1$
		runDialog(project, shell -> {
			setFile(shell, axf);
			// Turns confirm back on after runDialog cleared it, so a confirm dialog with an
			// editable command appears before the run.
			click(shell, Messages.AbstractNXPLaunchConfigHandler_3, true);
		});
		AtomicReference<String> preview = new AtomicReference<>();
		AtomicReference<String> shown = new AtomicReference<>();
		// Polls like closeDialog, but waits for the confirm dialog, which has an editable Text;
		// runs of whitespace are reduced to single spaces before the command is compared.
		for (int i = 0; i < 600 && preview.get() == null; i++) {
			Display.getDefault().syncExec(() -> {
				answerProbeChooser();
				Shell shell = shell(Messages.LinkServerProgramWorkItem_34 + "app.axf"); //$NON-NLS-1$
				Text command = shell == null ? null : find(shell, Text.class, Text::getEditable);
				if (command != null) {
					shown.set(command.getText().replaceAll("\\s+", " ")); //$NON-NLS-1$ //$NON-NLS-2$
					command.setText(command.getText() + " --flash-verify"); //$NON-NLS-1$
					// The read-only preview is read after the edit, so its ending with
					// --flash-verify shows the preview follows the edited command.
					preview.set(find(shell, Text.class, t -> !t.getEditable()).getText());
					find(shell, Button.class, b -> IDialogConstants.OK_LABEL.equals(b.getText())).notifyListeners(SWT.Selection, new Event());
				}
			});
			Thread.sleep(100);
		}
		assertTrue(shown.get().startsWith("crt_emu_cm_redlink --flash-load-exec \"" + axf + "\" -g --debug 2 --vendor NXP -p LPC1768 "), shown.get()); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(preview.get().contains("MCUX_IDE_BIN/crt_emu_cm_redlink --flash-load-exec"), preview.get()); //$NON-NLS-1$
		assertTrue(preview.get().endsWith("--flash-verify"), preview.get()); //$NON-NLS-1$
		String result = closeDialog(Messages.LinkServerProgramWorkItem_34 + "app.axf"); //$NON-NLS-1$
		assertTrue(result.contains(Messages.LinkServerFlashWorkItem_7), result);
		// "Verified 1 segment(s)" shows the edited command, with the added option, is what ran.
		assertTrue(consoleText().contains("Verified 1 segment(s)")); //$NON-NLS-1$
	}

	@Test
	void aMissingFileEndsInTheErrorDialogWithTheConsoleInRed() throws Exception {
		IProject project = project();
		// The path is inside the project, but the file is never created.
		String missing = project.getLocation().append("missing.axf").toOSString(); //$NON-NLS-1$
		runDialog(project, shell -> setFile(shell, missing));
		String result = closeDialog(Messages.LinkServerProgramWorkItem_34 + "missing.axf"); //$NON-NLS-1$
		// The error text is three messages joined, the last formatted with 1.
		assertTrue(result.contains(Messages.LinkServerFlashWorkItem_8 + Messages.LinkServerFlashWorkItem_9 + String.format(Messages.LinkServerFlashWorkItem_4, 1)), result);
		String console = consoleText();
		String error = "Cannot open file '" + missing + "': no such file"; //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(console.contains(error), console);
		// The error line must be in the system red.
		assertEquals(systemColour(SWT.COLOR_RED), colourOf(error));
	}

	@Test
	void statusLinesOnlyClearTheStatus() throws Exception {
		Display.getDefault().syncExec(() -> {
			// Both lines are logged on the UI thread as normal messages; the checks require that
			// the "Ss:" line adds no text, including no "null", and that the "Wc:" line shows as
			// text ending in "low voltage" in dark yellow.
			handler().consoleLog("Ss: 1", AbstractNXPLaunchConfigHandler.iMSG_NORMAL); //$NON-NLS-1$
			handler().consoleLog("Wc: low voltage", AbstractNXPLaunchConfigHandler.iMSG_NORMAL); //$NON-NLS-1$
		});
		String console = consoleText();
		assertTrue(console.endsWith("low voltage\n"), console); //$NON-NLS-1$
		assertTrue(!console.contains("null"), console); //$NON-NLS-1$
		assertEquals(systemColour(SWT.COLOR_DARK_YELLOW), colourOf("low voltage")); //$NON-NLS-1$
	}

	/** A launch configuration of the MCU launch type for app.axf of the project */
	static ILaunchConfiguration launch(IProject project) throws Exception {
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.fenvavio.dsfdebug.crtmcu.launchType").newInstance(null, "flashtool app"); //$NON-NLS-1$ //$NON-NLS-2$
		wc.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", project.getName()); //$NON-NLS-1$
		wc.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", "app.axf"); //$NON-NLS-1$ //$NON-NLS-2$
		wc.setAttribute("com.fenvavio.ctrlcenter.targetconfig", LaunchFixture.genericXml()); //$NON-NLS-1$
		return wc.doSave();
	}

	@Test
	void programAndEraseRunFromALaunchConfiguration() throws Exception {
		ILaunchConfiguration launch = launch(project());
		// program runs on the UI thread without waiting, while this thread polls for its result
		// dialog.
		Display.getDefault().asyncExec(() -> handler().program(launch));
		String result = closeDialog(Messages.LinkServerProgramWorkItem_34 + "app.axf"); //$NON-NLS-1$
		assertTrue(result.contains(Messages.LinkServerFlashWorkItem_7), result);
		assertTrue(consoleText().contains("Wrote 6008 bytes to flash from 'app.axf'")); //$NON-NLS-1$
		// Erase uses the same launch after the program run has finished.
		Display.getDefault().asyncExec(() -> handler().erase(launch));
		result = closeDialog(Messages.LinkServerEraseWorkItem_10);
		assertTrue(result.contains(Messages.LinkServerFlashWorkItem_7), result);
		assertTrue(consoleText().contains("Erased 128 sector(s)")); //$NON-NLS-1$
	}

	@Test
	void theFlashTabSavesReloadsAndRejectsABadBaseAddress() throws Exception {
		ILaunchConfiguration launch = launch(project());
		// The whole test runs inside syncExec because SWT widgets must be made and used on the UI
		// thread.
		Display.getDefault().syncExec(() -> {
			Shell shell = new Shell();
			try {
				shell.setLayout(new org.eclipse.swt.layout.FillLayout());
				CRTLaunchConfigHandler tab = new CRTLaunchConfigHandler();
				tab.createControl(shell);
				tab.initializeFrom(launch);
				assertTrue(tab.isValid(launch));
				// Choosing this option, bin and base 0x2000, then applying to a working copy,
				// gives a second tab instance values to reload and compare.
				click(shell, Messages.LinkServerProgramWorkItem_2, true);
				click(shell, "bin", true); //$NON-NLS-1$
				Text base = find(shell, Text.class, t -> Messages.LinkServerProgramWorkItem_14.equals(t.getToolTipText()));
				base.setText("0x2000"); //$NON-NLS-1$
				ILaunchConfigurationWorkingCopy wc = launch.getWorkingCopy();
				tab.performApply(wc);
				CRTLaunchConfigHandler again = new CRTLaunchConfigHandler();
				again.createControl(shell);
				again.initializeFrom(wc);
				Text reloaded = find(again.getControl(), Text.class, t -> Messages.LinkServerProgramWorkItem_14.equals(t.getToolTipText()));
				assertEquals("0x2000", reloaded.getText()); //$NON-NLS-1$
				assertTrue(find(again.getControl(), Button.class, b -> b.getText().equals(Messages.LinkServerProgramWorkItem_2)).getSelection());
				// A base without the 0x prefix is refused, and the error is the property prefix
				// plus the base message.
				reloaded.setText("2000"); //$NON-NLS-1$
				assertTrue(!again.isValid(wc));
				assertEquals(com.fenvavio.debugcommon.ui.properties.Messages.StringUIProperty_0 + Messages.LinkServerProgramWorkItem_12, again.getErrorMessage());
			} catch (Exception e) {
				// Runnable cannot throw checked exceptions, so they are wrapped.
				throw new RuntimeException(e);
			} finally {
				shell.dispose();
			}
		});
	}

	/** bad.axf, which objcopy cannot convert */
	static String badAxf(IProject project) throws Exception {
		File dir = project.getLocation().toFile();
		// Plain text that objcopy cannot read as ELF, so the conversion to bin fails.
		Files.writeString(new File(dir, "bad.axf").toPath(), "not an ELF file\n"); //$NON-NLS-1$ //$NON-NLS-2$
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		return new File(dir, "bad.axf").getPath(); //$NON-NLS-1$
	}

	@Test
	void aFailedConversionIsShownAsTheCause() throws Exception {
		IProject project = project();
		String bad = badAxf(project);
		runDialog(project, shell -> {
			setFile(shell, bad);
			click(shell, "bin", true); //$NON-NLS-1$
		});
		String result = closeDialog(Messages.LinkServerProgramWorkItem_34 + "bad.axf"); //$NON-NLS-1$
		// The result shows the conversion failure message formatted with 1 and not a flash error.
		assertTrue(result.contains(String.format(Messages.AbstractFlashWorkItem_5, 1)), result);
	}

	@Test
	void theTabsRunShowsWhyTheOperationDidNotStart() throws Exception {
		IProject project = project();
		badAxf(project);
		ILaunchConfigurationWorkingCopy wc = launch(project).getWorkingCopy();
		// The launch's program becomes bad.axf, so the tab's Run converts that file.
		wc.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", "bad.axf"); //$NON-NLS-1$ //$NON-NLS-2$
		ILaunchConfiguration launch = wc.doSave();
		Shell shell = flashTab(launch);
		// Bin is chosen so a conversion is tried before the operation begins.
		Display.getDefault().syncExec(() -> click(shell, "bin", true)); //$NON-NLS-1$
		try {
			pressRun(shell);
			String result = closeDialog(Messages.LinkServerProgramWorkItem_34 + "bad.axf"); //$NON-NLS-1$
			assertTrue(result.contains(String.format(Messages.AbstractFlashWorkItem_5, 1)), result);
		} finally {
			Display.getDefault().syncExec(shell::dispose);
		}
	}

	/** The flash tab of this launch configuration, in a shell of its own */
	static Shell flashTab(ILaunchConfiguration launch) {
		// The array carries the shell out of the UI-thread lambda.
		Shell[] shell = new Shell[1];
		Display.getDefault().syncExec(() -> {
			shell[0] = new Shell();
			shell[0].setLayout(new org.eclipse.swt.layout.FillLayout());
			CRTLaunchConfigHandler tab = new CRTLaunchConfigHandler();
			tab.createControl(shell[0]);
			tab.initializeFrom(launch);
		});
		return shell[0];
	}

	/** Presses the tab's Run without waiting */
	static void pressRun(Shell tab) {
		// Asynchronous, so the test thread stays free to poll for the chooser and the result
		// dialog.
		Display.getDefault().asyncExec(() -> find(tab, Button.class, b -> Messages.AbstractNXPLaunchConfigHandler_14.equals(b.getText()))
				.notifyListeners(SWT.Selection, new Event()));
	}

	@Test
	void theFlashTabKeepsItsTabsOnReloadAndRefusesABarForTheX() throws Exception {
		ILaunchConfiguration launch = launch(project());
		int[] tabs = new int[1];
		boolean[] barAccepted = new boolean[1];
		Display.getDefault().syncExec(() -> {
			Shell shell = new Shell();
			try {
				// resurrect, not offered for this chip, comes before a further item
				CRTLaunchConfigHandler tab = new CRTLaunchConfigHandler() {
					@Override
					protected List<AbstractFlashWorkItem> getProbeSpecific() {
						List<AbstractFlashWorkItem> items = super.getProbeSpecific();
						items.add(new LinkServerEraseWorkItem(this));
						return items;
					}
				};
				tab.createControl(shell);
				tab.initializeFrom(launch);
				// Loading twice must leave three tabs, so a reload must not add its tabs again.
				tab.initializeFrom(launch);
				tabs[0] = find(shell, CTabFolder.class, f -> true).getItemCount();
				click(shell, "bin", true); //$NON-NLS-1$
				// A bar in the base address must be refused.
				find(shell, Text.class, t -> Messages.LinkServerProgramWorkItem_14.equals(t.getToolTipText())).setText("0|2000"); //$NON-NLS-1$
				barAccepted[0] = tab.isValid(launch);
			} finally {
				shell.dispose();
			}
		});
		// The checks run on the test thread from the values copied out of the UI thread.
		assertEquals(3, tabs[0]);
		assertTrue(!barAccepted[0]);
	}

	@Test
	void discoveryTakesTheProbeChosenForBlankProbeDetails() throws Exception {
		ILaunchConfigurationWorkingCopy wc = launch(project()).getWorkingCopy();
		// Blank probe details make discovery ask through the probe chooser.
		wc.setAttribute("com.fenvavio.ctrlcenter.OFSemuDetails", ""); //$NON-NLS-1$ //$NON-NLS-2$
		ILaunchConfiguration launch = wc.doSave();
		CRTLaunchConfigHandler[] tab = new CRTLaunchConfigHandler[1];
		Display.getDefault().syncExec(() -> {
			tab[0] = new CRTLaunchConfigHandler();
			tab[0].initializeFrom(launch);
		});
		// Discovery runs on a pool thread, because it waits for the chooser that this thread
		// answers on the UI thread; checked exceptions are wrapped in CompletionException.
		CompletableFuture<Void> discovery = CompletableFuture.runAsync(() -> {
			try {
				tab[0].discovery();
			} catch (Exception e) {
				throw new CompletionException(e);
			}
		});
		for (int i = 0; i < 600 && !discovery.isDone(); i++) {
			Display.getDefault().syncExec(FlashToolInIdeTest::answerProbeChooser);
			Thread.sleep(100);
		}
		// get blocks if discovery is still running after the loop and rethrows any failure as an
		// ExecutionException.
		discovery.get();
	}

	/** A page that is always initializing, so that property changes tell it nothing */
	private static final IDirtyable PAGE = new IDirtyable() {
		@Override
		public boolean initializing() {
			// Always reporting initializing means property changes do not mark the page dirty.
			return true;
		}

		@Override
		public void updateDialog() {
		}
	};

	@Test
	void propertyControlsSpanTheirColumnsAndTakeANullDefault() throws Throwable {
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.fenvavio.dsfdebug.crtmcu.launchType").newInstance(null, "properties"); //$NON-NLS-1$ //$NON-NLS-2$
		// The error is caught on the UI thread and rethrown below, so the test fails with the
		// original error.
		AtomicReference<Throwable> failure = new AtomicReference<>();
		Display.getDefault().syncExec(() -> {
			Shell shell = new Shell();
			FormToolkit toolkit = new FormToolkit(shell.getDisplay());
			try {
				shell.setLayout(new FillLayout(SWT.VERTICAL));
				// a section spanning both columns of a form, under a row of two labels
				Composite form = toolkit.createComposite(shell);
				TableWrapLayout columns = new TableWrapLayout();
				columns.numColumns = 2;
				form.setLayout(columns);
				toolkit.createLabel(form, "left"); //$NON-NLS-1$
				Label right = toolkit.createLabel(form, "right"); //$NON-NLS-1$
				// The last argument is the column span, so the section should take both columns
				// under the two labels.
				Control section = AbstractUIProperty.createSection(form, "title", "description", 1, toolkit, 2).getParent(); //$NON-NLS-1$ //$NON-NLS-2$
				// a file field spanning two columns after its label: the combo and its buttons in one row
				Composite grid = new Composite(shell, SWT.NONE);
				grid.setLayout(new GridLayout(3, false));
				AbstractUIProperty<String> file = AbstractUIProperty.createBrowseWidget(PAGE, "file", "File", "", "tip"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				// With the label in one column, a span of 2 fills the rest of the three-column
				// grid.
				file.setSpan(2);
				file.create(grid);
				shell.setSize(800, 400);
				shell.open();
				// Events are dispatched for up to 5 seconds until layout gives the right label a
				// width.
				for (long end = System.currentTimeMillis() + 5000; right.getBounds().width <= 0 && System.currentTimeMillis() < end;) {
					shell.getDisplay().readAndDispatch();
				}
				// The section's right edge must pass the right label's x, so it reaches into the
				// second column.
				assertTrue(section.getBounds().x + section.getBounds().width > right.getBounds().x, section.getBounds() + " " + right.getBounds()); //$NON-NLS-1$
				// Every child of the combo's parent has the same y, so the combo and its buttons
				// sit in one row.
				assertEquals(1, Arrays.stream(file.getControl().getParent().getChildren()).map(c -> c.getBounds().y).distinct().count());

				// a check box without a default loads and stores false
				AbstractUIProperty<Boolean> flag = AbstractUIProperty.createBoolean(PAGE, "flag", "Flag", null, "tip"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				flag.create(grid);
				flag.load(wc);
				assertEquals(Boolean.FALSE, flag.getValue());
				flag.store(wc, true);
				// Reading with a default of true gives false, so false was written to the
				// attribute and not left out.
				assertEquals(false, wc.getAttribute("flag", true)); //$NON-NLS-1$
			} catch (Throwable e) {
				failure.set(e);
			} finally {
				shell.dispose();
				toolkit.dispose();
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
	}

	@Test
	void browsingTheWorkspaceWithoutExtensionsListsItsFiles() throws Exception {
		project();
		Display display = Display.getDefault();
		AtomicReference<Shell> owner = new AtomicReference<>();
		display.syncExec(() -> {
			owner.set(new Shell());
			owner.get().setLayout(new GridLayout(3, false));
			AbstractUIProperty.createBrowseWidget(PAGE, "file", "File", "", "Pick a file").create(owner.get()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			Button workspace = find(owner.get(), Button.class, b -> "Workspace...".equals(b.getText())); //$NON-NLS-1$
			// Pressing is queued, so syncExec returns before the browse dialog starts running.
			display.asyncExec(() -> workspace.notifyListeners(SWT.Selection, new Event()));
		});
		AtomicReference<List<String>> files = new AtomicReference<>();
		// Up to 100 rounds of 100 ms, so about 10 seconds.
		for (int i = 0; i < 100 && files.get() == null; i++) {
			Thread.sleep(100);
			display.syncExec(() -> {
				Shell dialog = shell("Pick a file"); //$NON-NLS-1$
				if (dialog != null) {
					Tree tree = find(dialog, Tree.class, t -> true);
					TreeItem project = Arrays.stream(tree.getItems()).filter(item -> "flashtool".equals(item.getText())).findFirst().get(); //$NON-NLS-1$
					Event expand = new Event();
					expand.item = project;
					// Setting the item programmatically does not fire Expand, so it is sent by
					// hand for the listeners to fill the project's children.
					tree.notifyListeners(SWT.Expand, expand);
					files.set(Arrays.stream(project.getItems()).map(TreeItem::getText).collect(Collectors.toList()));
					dialog.close();
				}
			});
		}
		// The owner shell is disposed before the checks, so it goes even when the dialog never
		// showed.
		display.syncExec(() -> owner.get().dispose());
		assertNotNull(files.get());
		assertTrue(files.get().contains("app.axf"), files.get().toString()); //$NON-NLS-1$
	}

	@Test
	void cancellingTheProbeChooserOfTheTabsRunSaysSo() throws Exception {
		ILaunchConfigurationWorkingCopy wc = launch(project()).getWorkingCopy();
		// Blank probe details make the tab's Run open the chooser.
		wc.setAttribute("com.fenvavio.ctrlcenter.OFSemuDetails", ""); //$NON-NLS-1$ //$NON-NLS-2$
		ILaunchConfiguration launch = wc.doSave();
		Shell shell = flashTab(launch);
		try {
			pressRun(shell);
			boolean[] cancelled = new boolean[1];
			for (int i = 0; i < 600 && !cancelled[0]; i++) {
				Thread.sleep(100);
				Display.getDefault().syncExec(() -> {
					Shell chooser = shell("Probes discovered"); //$NON-NLS-1$
					if (chooser != null) {
						// Cancel is pressed once, and the loop then stops.
						find(chooser, Button.class, b -> IDialogConstants.CANCEL_LABEL.equals(b.getText())).notifyListeners(SWT.Selection, new Event());
						cancelled[0] = true;
					}
				});
			}
			String result = closeDialog(Messages.LinkServerProgramWorkItem_34 + "app.axf"); //$NON-NLS-1$
			// After a cancel, the result dialog shows the cancellation message instead of a flash
			// result.
			assertTrue(result.contains(Messages.AbstractNXPLaunchConfigHandler_19), result);
		} finally {
			Display.getDefault().syncExec(shell::dispose);
		}
	}
}

package com.fenvavio.debugcommon.emulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.emulator.client.RedlinkServerClient;
import com.fenvavio.debugcommon.interfaces.IDebugProbe;
import com.fenvavio.debugcommon.interfaces.IEmuProbeHandler;
import com.fenvavio.debugcommon.interfaces.IEmus;
import com.fenvavio.debugcommon.interfaces.ILaunchConfigHandler;
import com.fenvavio.debugcommon.test.IdeExtension;
import com.fenvavio.debugcommon.ui.ProbesDialog;
import com.fenvavio.debugcommon.utils.LaunchFixture;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Probe discovery in the running IDE with the stand-ins: the probe server (redlinkserv, its
 * CMSIS-DAP probe JSAQCQEQ) and the debug stub (crt_emu_cm_redlink, its own probe 00000001).
 * Other dialogs that show up meanwhile are recorded and closed.
 */
@ExtendWith(IdeExtension.class)
class ProbeDiscoveryInIdeTest {
	private static final String CMSIS = "LPC-LINK2 CMSIS-DAP V5.361"; //$NON-NLS-1$
	private static final String STUB_PROBE = "LPC-Link Probe v1.3"; //$NON-NLS-1$

	private Display display;
	private final List<String> closed = new ArrayList<String>();
	private volatile boolean watching = true;
	private Thread closer;
	/** The handlers' enabled states before the test, given back after it */
	private final Map<IEmuProbeHandler, Boolean> enabled = new HashMap<IEmuProbeHandler, Boolean>();

	@BeforeEach
	void closeOtherDialogs() {
		for (IEmuProbeHandler handler : EmulatorsDB.getHandlers()) {
			enabled.put(handler, handler.isEnabled());
		}
		display = PlatformUI.getWorkbench().getDisplay();
		closer = new Thread(() -> {
			while (watching) {
				display.syncExec(() -> {
					for (Shell shell : display.getShells()) {
						if (shell.isVisible() && shell.getData() instanceof Window && !(shell.getData() instanceof ProbesDialog)) {
							closed.add(shell.getText() + ": " + texts(shell));
							shell.close();
						}
					}
				});
				sleep(100);
			}
		}, "dialog closer"); //$NON-NLS-1$
		closer.start();
	}

	@AfterEach
	void stopServer() throws Exception {
		watching = false;
		closer.join();
		RedlinkServerClient client = RedlinkServerClient.getRedlinkServer(false);
		if (client != null) {
			client.killServer();
		}
		enabled.forEach(IEmuProbeHandler::setEnabled);
	}

	/** Enables exactly the probe handlers of these classes */
	private static void enable(String... handlerClasses) {
		for (IEmuProbeHandler handler : EmulatorsDB.getHandlers()) {
			handler.setEnabled(Arrays.asList(handlerClasses).contains(handler.getClass().getSimpleName()));
		}
	}

	/** A project whose MCU is neither Cortex-M (which drops stub-listed probes) nor ARM7/9 */
	private static IProject project(String... settings) throws Exception {
		String[] base = { "vendor", "Generic", "chip", "A5", "processor", "Cortex-A5", "stub", "crt_emu_cm_redlink" }; //$NON-NLS-1$
		String[] all = Arrays.copyOf(base, base.length + settings.length);
		System.arraycopy(settings, 0, all, base.length, settings.length);
		return LaunchFixture.project("probes", all); //$NON-NLS-1$
	}

	private static String describe(IEmus emu) {
		return emu.getName() + "|" + emu.getShortname() + "|" + emu.getEmulatorName() + "|" + emu.getManufacturer(); //$NON-NLS-1$
	}

	@Test
	void availableProbesComeFromServerAndStubOfEnabledSuitableHandlers() throws Exception {
		enable("EmuRedProbe", "LinuxEmuCmsisDap"); //$NON-NLS-1$
		List<String> found = new TargetDiscovery(project(), false).getAvailableEmulators(new NullProgressMonitor())
				.stream().map(ProbeDiscoveryInIdeTest::describe).collect(Collectors.toList());
		assertEquals(List.of(STUB_PROBE + "|00000001|Red Probe Family|NXP Semiconductors", //$NON-NLS-1$
				CMSIS + "|JSAQCQEQ|LinkServer|NXP Semiconductors"), found); //$NON-NLS-1$

		// the stub's probe goes with its disabled handler
		enable("LinuxEmuCmsisDap"); //$NON-NLS-1$
		found = new TargetDiscovery(project(), false).getAvailableEmulators(new NullProgressMonitor())
				.stream().map(IEmus::getShortname).collect(Collectors.toList());
		assertEquals(List.of("JSAQCQEQ"), found); //$NON-NLS-1$

		// an ARM7 part does not suit the server's CMSIS-DAP handler: its probe is left out, with a warning
		enable("EmuRedProbe", "LinuxEmuCmsisDap"); //$NON-NLS-1$
		found = new TargetDiscovery(project("processor", "ARM7TDMI-S"), false).getAvailableEmulators(new NullProgressMonitor()) //$NON-NLS-1$
				.stream().map(IEmus::getShortname).collect(Collectors.toList());
		assertEquals(List.of("00000001"), found); //$NON-NLS-1$
		assertTrue(closed.stream().anyMatch(c -> c.contains("Debug probe not supported with this target")), closed.toString()); //$NON-NLS-1$
	}

	@Test
	void probeDiscoveryChoosesFirstAsksOnceAndRemembersOrCancels() throws Exception {
		IProject project = project();

		// one probe, select first: chosen without a dialog
		enable("EmuRedProbe"); //$NON-NLS-1$
		TargetDiscovery first = new TargetDiscovery(project, false);
		NullProgressMonitor monitor = new NullProgressMonitor();
		first.probeDiscovery(null, null, true, monitor, true);
		assertFalse(monitor.isCanceled());
		assertEquals(STUB_PROBE, first.getEmulatorName());
		assertEquals(0, first.getEmulatorIndex());

		// two probes: the chooser opens, the pick is saved in the configuration ...
		enable("EmuRedProbe", "LinuxEmuCmsisDap"); //$NON-NLS-1$
		Map<String, Object> attrs = LaunchFixture.attrs();
		ILaunchConfiguration config = LaunchFixture.config(attrs, ""); //$NON-NLS-1$
		TargetDiscovery asked = new TargetDiscovery(project, false);
		CompletableFuture<NullProgressMonitor> run = discover(asked, config);
		Shell dialog = probesDialog();
		assertEquals(List.of("00000001", "JSAQCQEQ"), ui(() -> column(dialog, 2))); //$NON-NLS-1$
		ui(() -> pick(dialog, "JSAQCQEQ")); //$NON-NLS-1$
		assertFalse(run.get(60, TimeUnit.SECONDS).isCanceled());
		assertEquals(CMSIS, asked.getEmulatorName());
		assertEquals("LinkServerNXP Semiconductors" + CMSIS + "JSAQCQEQ", attrs.get("com.fenvavio.ctrlcenter.serialNumber")); //$NON-NLS-1$
		assertEquals("LinkServer", attrs.get("com.fenvavio.ctrlcenter.OFSemuDetails")); //$NON-NLS-1$

		// ... and chosen without asking next time
		TargetDiscovery again = new TargetDiscovery(project, false);
		assertFalse(discover(again, config).get(60, TimeUnit.SECONDS).isCanceled());
		assertEquals(CMSIS, again.getEmulatorName());

		// none: the chooser tells so, and cancelling it cancels the monitor
		enable();
		run = discover(new TargetDiscovery(project, false), LaunchFixture.config(LaunchFixture.attrs(), "")); //$NON-NLS-1$
		Shell none = probesDialog();
		assertTrue(ui(() -> ((ProbesDialog) none.getData()).getErrorMessage()).startsWith("No compatible probes available")); //$NON-NLS-1$
		ui(() -> LaunchFixture.click(LaunchFixture.button(none, "Cancel"))); //$NON-NLS-1$
		assertTrue(run.get(60, TimeUnit.SECONDS).isCanceled());
	}

	@Test
	void chooserEnablesHandlersSearchesAgainAndReturnsTheProbe() throws Exception {
		enable("EmuRedProbe", "LinuxEmuCmsisDap"); //$NON-NLS-1$
		IProject project = project();
		CompletableFuture<IDebugProbe> result = openChooser(project);
		Shell dialog = probesDialog();
		assertEquals(List.of(STUB_PROBE, CMSIS), ui(() -> column(dialog, 1)));

		// untick the launch handler: stored; a new search then finds nothing
		String handler = ui(() -> check(dialog, false));
		assertFalse(Activator.getDefault().getPreferenceStore().getBoolean(handler));
		ui(() -> LaunchFixture.click(LaunchFixture.button(dialog, "Search again"))); //$NON-NLS-1$
		assertEquals(List.of(), ui(() -> column(dialog, 1)));

		// tick it again and search: the probes are back, and the pick is returned
		ui(() -> check(dialog, true));
		assertTrue(Activator.getDefault().getPreferenceStore().getBoolean(handler));
		ui(() -> LaunchFixture.click(LaunchFixture.button(dialog, "Search again"))); //$NON-NLS-1$
		assertEquals(List.of(STUB_PROBE, CMSIS), ui(() -> column(dialog, 1)));
		ui(() -> pick(dialog, "00000001")); //$NON-NLS-1$
		IDebugProbe probe = result.get(60, TimeUnit.SECONDS);
		assertNotNull(probe);
		assertEquals(STUB_PROBE, probe.getProbeName());
		assertEquals("00000001", probe.getProbeSerial()); //$NON-NLS-1$
		assertEquals("Red Probe Family", probe.getProbeType()); //$NON-NLS-1$
	}

	@Test
	void chooserStaysResponsiveWhileDiscoveryNeedsTheUiThread() throws Exception {
		// discovery for an ARM7 part warns from its job (a dialog on the UI thread) while the chooser waits
		enable("EmuRedProbe", "LinuxEmuCmsisDap"); //$NON-NLS-1$
		IProject project = project("processor", "ARM7TDMI-S"); //$NON-NLS-1$
		CompletableFuture<IDebugProbe> result = openChooser(project);
		Shell dialog = probesDialog();
		assertTrue(closed.stream().anyMatch(c -> c.contains("Debug probe not supported with this target")), closed.toString()); //$NON-NLS-1$
		assertEquals(List.of("00000001"), ui(() -> column(dialog, 2))); //$NON-NLS-1$
		ui(() -> LaunchFixture.click(LaunchFixture.button(dialog, "Cancel"))); //$NON-NLS-1$
		assertEquals(null, result.get(60, TimeUnit.SECONDS));
	}

	/** Opens the chooser through NXPLaunchConfigUtils on the UI thread, without waiting for it */
	private CompletableFuture<IDebugProbe> openChooser(IProject project) {
		CompletableFuture<IDebugProbe> result = new CompletableFuture<IDebugProbe>();
		display.asyncExec(() -> {
			try {
				result.complete(NXPLaunchConfigUtils.openProbesDialog(project, null, null, false, null));
			} catch (Exception e) {
				result.completeExceptionally(e);
			}
		});
		return result;
	}

	private static CompletableFuture<NullProgressMonitor> discover(TargetDiscovery discovery, ILaunchConfiguration config) {
		return CompletableFuture.supplyAsync(() -> {
			NullProgressMonitor monitor = new NullProgressMonitor();
			discovery.probeDiscovery(config, null, false, monitor, true);
			return monitor;
		});
	}

	/** Waits for the chooser to show, its discovery done */
	private Shell probesDialog() {
		for (int i = 0; i < 600; i++) {
			Shell found = ui(() -> Arrays.stream(display.getShells())
					.filter(s -> s.isVisible() && s.getData() instanceof ProbesDialog).findFirst().orElse(null));
			if (found != null) {
				return found;
			}
			sleep(100);
		}
		throw new AssertionError("no probe chooser; other dialogs: " + closed); //$NON-NLS-1$
	}

	private <T> T ui(java.util.function.Supplier<T> work) {
		AtomicReference<T> result = new AtomicReference<T>();
		display.syncExec(() -> result.set(work.get()));
		return result.get();
	}

	private void ui(Runnable work) {
		display.syncExec(work);
	}

	private static Table table(Control control, boolean check) {
		if (control instanceof Table && ((control.getStyle() & SWT.CHECK) != 0) == check) {
			return (Table) control;
		}
		if (control instanceof org.eclipse.swt.widgets.Composite) {
			for (Control child : ((org.eclipse.swt.widgets.Composite) control).getChildren()) {
				Table t = table(child, check);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** The texts of this column of the probe table, in the table's order */
	private static List<String> column(Shell dialog, int column) {
		Function<TableItem, String> text = item -> item.getText(column);
		return Arrays.stream(table(dialog, false).getItems()).map(text).collect(Collectors.toList());
	}

	/** Selects the probe of this serial, as a click does, and presses OK */
	private static void pick(Shell dialog, String serial) {
		Table table = table(dialog, false);
		for (int i = 0; i < table.getItemCount(); i++) {
			if (table.getItem(i).getText(2).equals(serial)) {
				table.setSelection(i);
				Event e = new Event();
				e.item = table.getItem(i);
				table.notifyListeners(SWT.Selection, e);
			}
		}
		LaunchFixture.click(LaunchFixture.button(dialog, "OK")); //$NON-NLS-1$
	}

	/** Ticks or unticks the (only) launch handler row, as a click does; returns its name */
	private static String check(Shell dialog, boolean checked) {
		Table table = table(dialog, true);
		TableItem item = table.getItem(0);
		item.setChecked(checked);
		Event e = new Event();
		e.item = item;
		e.detail = SWT.CHECK;
		table.notifyListeners(SWT.Selection, e);
		return item.getText(0);
	}

	private static String texts(Control control) {
		StringBuilder sb = new StringBuilder();
		if (control instanceof org.eclipse.swt.widgets.Label) {
			sb.append(((org.eclipse.swt.widgets.Label) control).getText()).append(' ');
		}
		if (control instanceof org.eclipse.swt.widgets.Composite) {
			for (Control child : ((org.eclipse.swt.widgets.Composite) control).getChildren()) {
				sb.append(texts(child));
			}
		}
		return sb.toString();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The splash screens show their segments' progress and leave the bundle image as it was */
	@Test
	void theSplashScreensShowProgressAndLeaveTheBundleImage() {
		int[] style = new int[1];
		display.syncExec(() -> {
			EmuSplashScreen splash = new EmuSplashScreen("nxp_probe.png", 2, 10); //$NON-NLS-1$
			splash.open("Discovering", true); //$NON-NLS-1$
			splash.segmentDone();
			style[0] = splash.bar.getStyle();
			splash.close();
			ObsoleteEmuSplashScreen obsolete = new ObsoleteEmuSplashScreen("nxp_probe.png", 2, 10); //$NON-NLS-1$
			obsolete.open("Discovering", true); //$NON-NLS-1$
			obsolete.segmentDone();
			style[0] |= obsolete.bar.getStyle();
			obsolete.close();
		});

		assertEquals(0, style[0] & SWT.INDETERMINATE);
		assertFalse(Activator.getDefault().getImage("nxp_probe.png").isDisposed()); //$NON-NLS-1$
	}

	@Test
	void selectFirstWithoutProbesSelectsNoneWithoutAnError() throws Exception {
		enable();
		List<String> errors = new ArrayList<String>();
		ILogListener listener = (status, plugin) -> {
			if (status.getSeverity() == IStatus.ERROR) {
				errors.add(status.getMessage());
			}
		};
		Activator.getDefault().getLog().addLogListener(listener);
		TargetDiscovery discovery = new TargetDiscovery(project(), false);
		NullProgressMonitor monitor = new NullProgressMonitor();
		discovery.probeDiscovery(null, null, true, monitor, true);
		Activator.getDefault().getLog().removeLogListener(listener);
		assertEquals(List.of(), errors);
		assertTrue(monitor.isCanceled());
		assertEquals(-2, discovery.getEmulatorIndex());
	}

	@Test
	void chooserSortsItsTablesByHeader() throws Exception {
		// a click on the probe table's serial number header sorts it, descending first
		enable("EmuRedProbe", "LinuxEmuCmsisDap"); //$NON-NLS-1$
		CompletableFuture<IDebugProbe> result = openChooser(project());
		Shell dialog = probesDialog();
		assertEquals(List.of("00000001", "JSAQCQEQ"), ui(() -> column(dialog, 2))); //$NON-NLS-1$
		ui(() -> table(dialog, false).getColumn(2).notifyListeners(SWT.Selection, new Event()));
		assertEquals(List.of("JSAQCQEQ", "00000001"), ui(() -> column(dialog, 2))); //$NON-NLS-1$
		ui(() -> LaunchFixture.click(LaunchFixture.button(dialog, "Cancel"))); //$NON-NLS-1$
		assertEquals(null, result.get(60, TimeUnit.SECONDS));

		// a click on the handler table's header sorts it by name
		List<String> names = ui(() -> {
			ProbesDialog chooser = new ProbesDialog(List.of(handler("Alpha"), handler("Beta")), null, null, null, null, false, false, false, false); //$NON-NLS-1$ //$NON-NLS-2$
			chooser.setBlockOnOpen(false);
			chooser.open();
			try {
				Table handlers = table(chooser.getShell(), true);
				handlers.getColumn(0).notifyListeners(SWT.Selection, new Event());
				return Arrays.stream(handlers.getItems()).map(item -> item.getText(0)).collect(Collectors.toList());
			} finally {
				chooser.close();
			}
		});
		assertEquals(List.of("Beta", "Alpha"), names); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A disabled launch handler of this name that does nothing else */
	private static ILaunchConfigHandler handler(String name) {
		return (ILaunchConfigHandler) Proxy.newProxyInstance(ILaunchConfigHandler.class.getClassLoader(), new Class<?>[] { ILaunchConfigHandler.class },
				(proxy, method, args) -> switch (method.getName()) {
				case "getProbeName", "getId", "toString" -> name; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				case "equals" -> proxy == args[0]; //$NON-NLS-1$
				case "hashCode" -> name.hashCode(); //$NON-NLS-1$
				default -> method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				});
	}
}

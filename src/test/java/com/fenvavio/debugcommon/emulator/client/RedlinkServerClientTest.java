/*
 * Drives RedlinkServerClient, its RedlinkServerConsole and RedlinkServerEmuHandler against a real
 * redlinkserv process inside the IDE. Covered: the workbench command, typed console lines and red
 * failure replies, scripts from the console toolbar, probe status, shutdown when no probe is
 * referenced, the retry after an invalid index, connecting a probe, and runs where no server can
 * start or the port never answers. The server process and the console outlive each test. Tests
 * that need a fresh server call noServer first, and the others use whatever server
 * getRedlinkServer finds or starts. Work on widgets goes through the workbench display's syncExec
 * or asyncExec.
 */
package com.fenvavio.debugcommon.emulator.client;

import static com.fenvavio.debugcommon.utils.LaunchFixture.answer;
import static com.fenvavio.debugcommon.utils.LaunchFixture.attrs;
import static com.fenvavio.debugcommon.utils.LaunchFixture.button;
import static com.fenvavio.debugcommon.utils.LaunchFixture.config;
import static com.fenvavio.debugcommon.utils.LaunchFixture.genericXml;
import static com.fenvavio.debugcommon.utils.LaunchFixture.session;
import static com.fenvavio.debugcommon.utils.LaunchFixture.talk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.emulator.common.redlinkserver.RedlinkServerEmuHandler;
import com.fenvavio.debugcommon.interfaces.IEmus;
import com.fenvavio.debugcommon.test.IdeExtension;
import com.fenvavio.debugcommon.utils.ConnectionDetails;
import com.fenvavio.debugcommon.utils.LaunchFixture;
import com.fenvavio.debugcommon.utils.LaunchScriptUtils;
import com.fenvavio.utils.general.ProcessUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TypedListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleDocumentPartitioner;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The probe-server client and its console against the redlinkserv stand-in (its own probe table:
 * probe 1 CMSIS-DAP with JTAG and two cores, probe 2 Redlink without JTAG).
 */
@ExtendWith(IdeExtension.class)
class RedlinkServerClientTest {

	/**
	 * The process name used to look up and kill server processes.
	 */
	private static final String SERVER = "redlinkserv"; //$NON-NLS-1$

	private static Display display() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	/**
	 * Polls up to 150 times at 100 ms, about 15 s, then asserts once more so a timeout fails with
	 * the given message.
	 */
	private static void waitUntil(Supplier<Boolean> condition, String what) throws InterruptedException {
		for (int i = 0; i < 150 && !condition.get(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.get(), what);
	}

	/** Stops any running server, so the next lookup starts a fresh one */
	private static void noServer() throws Exception {
		// This lookup can return null. A client that is found is asked to exit and shut down its
		// server.
		RedlinkServerClient client = RedlinkServerClient.getRedlinkServer(false);
		if (client != null) {
			client.exitAndShutdownServer();
		}
		// Kills any server process left by name, then waits until none remains.
		ProcessUtils.killTask(SERVER);
		waitUntil(() -> ProcessUtils.getPids(SERVER).length == 0, "server stopped"); //$NON-NLS-1$
	}

	private static IOConsole console() {
		// The console is found by its name. Before the client has created it, the result is null.
		for (IConsole c : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
			if ("RedlinkServer".equals(c.getName())) { //$NON-NLS-1$
				return (IOConsole) c;
			}
		}
		return null;
	}

	private static String text() {
		String[] text = new String[1];
		// The document is read on the UI thread, and the one-element array carries the text out of
		// the lambda.
		display().syncExec(() -> text[0] = console() == null ? "" : console().getDocument().get()); //$NON-NLS-1$
		return text[0];
	}

	private static int count(String text, String part) {
		// Quoting makes the part literal, and the -1 limit keeps trailing empty strings, so a
		// match at the very end still counts. For example, "a>Xb>X" split on "X" gives three
		// pieces, which counts as 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	void consoleCommandStartsServerAndShowsGreeting() throws Exception {
		noServer();
		Object[] result = new Object[1];
		// The command runs on the UI thread, and an exception is stored in the result so the
		// assertion message shows it.
		display().syncExec(() -> {
			try {
				result[0] = PlatformUI.getWorkbench().getService(IHandlerService.class)
						.executeCommand("com.fenvavio.debugcommon.commands.redlinkServerConsole", null); //$NON-NLS-1$
			} catch (Exception e) {
				result[0] = e;
			}
		});
		// executeCommand returns the handler's result, which is expected to be the client itself.
		assertTrue(result[0] instanceof RedlinkServerClient, String.valueOf(result[0]));
		assertTrue(ProcessUtils.getPids(SERVER).length > 0);
		waitUntil(() -> text().contains("redlinkserv stand-in"), text()); // the greeting
	}

	/** A line typed into the console */
	private static void type(String line) {
		// Appending to the console's input stream acts as typing, and the newline ends the line.
		display().syncExec(() -> console().getInputStream().appendData(line + "\n")); //$NON-NLS-1$
	}

	@Test
	void typedCommandsAndTheirRepliesInTheConsole() throws Exception {
		RedlinkServerClient.getRedlinkServer();
		type("ProbeList"); //$NON-NLS-1$
		waitUntil(() -> text().contains("Serial Number = JSAQCQEQ"), text()); //$NON-NLS-1$
		type("Bogus"); //$NON-NLS-1$
		String fail = "Status fail: unknown command Bogus"; //$NON-NLS-1$
		waitUntil(() -> text().contains(fail), text());
		boolean[] red = new boolean[1];
		display().syncExec(() -> {
			// Takes the style ranges at the last occurrence of the failure text. The check is that
			// failure replies are drawn in the system red.
			StyleRange[] ranges = ((IConsoleDocumentPartitioner) console().getDocument().getDocumentPartitioner())
					.getStyleRanges(text().lastIndexOf(fail), fail.length());
			red[0] = display().getSystemColor(SWT.COLOR_RED).equals(ranges[0].foreground);
		});
		assertTrue(red[0]);
	}

	private static ToolItem toolItem(Control control, String tooltip) {
		// Returns the tool bar's item with the given tooltip, or null. The same function serves as
		// the search predicate and then extracts the item from the bar that was found.
		java.util.function.Function<Control, ToolItem> item = c -> c instanceof ToolBar
				? java.util.Arrays.stream(((ToolBar) c).getItems()).filter(i -> tooltip.equals(i.getToolTipText())).findFirst().orElse(null)
				: null;
		Control bar = LaunchFixture.find(control, c -> item.apply(c) != null);
		return bar == null ? null : item.apply(bar);
	}

	/** The menu item of the script drop-down on the console page's toolbar */
	private static MenuItem script(String name) throws Exception {
		MenuItem[] found = new MenuItem[1];
		Exception[] error = new Exception[1];
		display().syncExec(() -> {
			try {
				ToolItem dropDown = null;
				for (Shell shell : display().getShells()) {
					// The first shell holding the item wins. If no shell has it, dropDown stays
					// null and the resulting exception is caught below and rethrown.
					dropDown = dropDown != null ? dropDown : toolItem(shell, "Built in Commands"); //$NON-NLS-1$
				}
				for (Listener l : dropDown.getListeners(SWT.Selection)) {
					if (l instanceof TypedListener) {
						Object dropDownListener = ((TypedListener) l).getEventListener();
						// The menu is read by reflection from the drop-down's selection listener's
						// private field named menu. If several items share the name, the last one
						// wins.
						Field menu = dropDownListener.getClass().getDeclaredField("menu"); //$NON-NLS-1$
						menu.setAccessible(true);
						for (MenuItem item : ((Menu) menu.get(dropDownListener)).getItems()) {
							if (name.equals(item.getText())) {
								found[0] = item;
							}
						}
					}
				}
			} catch (Exception e) {
				error[0] = e;
			}
		});
		// An exception from the UI thread is rethrown on the test thread.
		if (error[0] != null) {
			throw error[0];
		}
		assertNotNull(found[0], name);
		return found[0];
	}

	private static void choose(MenuItem item) {
		// asyncExec returns at once, so a script that opens a modal dialog does not block the test
		// thread.
		display().asyncExec(() -> item.notifyListeners(SWT.Selection, new Event()));
	}

	@Test
	void scriptsFromTheConsoleDropDown() throws Exception {
		RedlinkServerClient client = RedlinkServerClient.getRedlinkServer();
		client.showConsole();
		// Waits until the console page and its drop-down exist. Any throwable counts as not yet.
		waitUntil(() -> {
			try {
				return script("List probes") != null; //$NON-NLS-1$
			} catch (Throwable e) {
				return false;
			}
		}, "console page with its scripts"); //$NON-NLS-1$

		// Counting echoes before choosing lets the check ask for exactly one more, whatever
		// earlier tests wrote to the console.
		int lists = count(text(), "redlink> ProbeList"); //$NON-NLS-1$
		choose(script("List probes")); //$NON-NLS-1$
		waitUntil(() -> count(text(), "redlink> ProbeList") == lists + 1, text()); //$NON-NLS-1$

		// a script with a parameter asks for it first
		Thread user = answer("Probe wire state", shell -> { //$NON-NLS-1$
			Text[] field = { (Text) LaunchFixture.find(shell, c -> c instanceof Text) };
			field[0].setText("2"); //$NON-NLS-1$
			button(shell, "OK").notifyListeners(SWT.Selection, new Event()); //$NON-NLS-1$
		});
		choose(script("Probe wire state")); //$NON-NLS-1$
		user.join();
		// The answered value 2 appears as the argument of the command that was sent.
		waitUntil(() -> text().contains("redlink> WireGetSpeed 2"), text()); //$NON-NLS-1$

		// builtin stop: the server quits
		choose(script("Stop server")); //$NON-NLS-1$
		// The built-in stop script ends the server process.
		waitUntil(() -> ProcessUtils.getPids(SERVER).length == 0, "server stopped"); //$NON-NLS-1$
	}

	@Test
	void probeStatusOfTwoProbesAndShutdownWhenUnreferenced() throws Exception {
		RedlinkServerClient client = RedlinkServerClient.getRedlinkServer();
		RedlinkProbeStatus[] probes = client.getProbeStatus();
		assertEquals(2, probes.length);
		assertEquals(1, probes[0].getIndex());
		assertEquals("CMSIS-DAP", probes[0].getProbeType()); //$NON-NLS-1$
		assertEquals("JSAQCQEQ", probes[0].getSerialNumber()); //$NON-NLS-1$
		assertEquals("LPC-LINK2 CMSIS-DAP V5.361", probes[0].getDescription()); //$NON-NLS-1$
		assertTrue(probes[0].hasJTAG());
		assertEquals(2, probes[1].getIndex());
		assertEquals("REDLINK", probes[1].getProbeType()); //$NON-NLS-1$
		assertFalse(probes[1].hasJTAG());

		// A second session opening probe 1 raises its reference count to 1. While it is
		// referenced, possiblyExitAndShutdownServer leaves the server running.
		try (Socket stub = session()) {
			talk(stub, "ProbeList"); //$NON-NLS-1$
			talk(stub, "ProbeOpenByIndex 1 null"); //$NON-NLS-1$
			assertEquals(1, client.getProbeStatus(1).getProbeRefCount());
			client.possiblyExitAndShutdownServer(); // still referenced: stays
			assertTrue(client.isRunning());
		}
		// Closing the socket ends the session, but the count drops only once the server notices,
		// so it is polled. Only then does possiblyExitAndShutdownServer stop the server.
		waitUntil(() -> client.getProbeStatus(1).getProbeRefCount() == 0, "stub session ended"); //$NON-NLS-1$
		client.possiblyExitAndShutdownServer();
		waitUntil(() -> ProcessUtils.getPids(SERVER).length == 0, "server quit"); //$NON-NLS-1$
	}

	@Test
	void invalidIndexIsRetriedAfterProbeListAndStatusFailThrows() throws Exception {
		noServer();
		RedlinkServerClient client = RedlinkServerClient.getRedlinkServer(); // knows no probe yet
		int asked = count(text(), "redlink> ProbeIsOpen 1"); //$NON-NLS-1$
		assertFalse(client.isProbeOpen(1));
		// No ProbeList has been sent to the fresh server, so the first ProbeIsOpen 1 fails with
		// Invalid index. The client then sends ProbeList and asks again, which gives two echoes
		// and a ProbeList after the error.
		waitUntil(() -> count(text(), "redlink> ProbeIsOpen 1") == asked + 2, text()); // asked again after ProbeList //$NON-NLS-1$
		String after = text();
		assertTrue(after.lastIndexOf("redlink> ProbeList") > after.lastIndexOf("RedlinkAPI: Invalid index"), after); //$NON-NLS-1$ //$NON-NLS-2$
		// Probe 7 is not in the server's table, so the query after ProbeList fails as well and
		// throws.
		assertThrows(RedlinkClientException.class, () -> client.isProbeOpen(7)); // still invalid after the retry

		// A failed status reply is thrown as RedlinkClientException carrying the server's text.
		RedlinkClientException e = assertThrows(RedlinkClientException.class, () -> client.sendReceive("Bogus")); //$NON-NLS-1$
		assertTrue(e.getMessage().contains("Status fail: unknown command Bogus"), e.getMessage()); //$NON-NLS-1$
	}

	@Test
	void connectOpensProbeConnectsWireAtSpeedAndConfiguresCores() throws Exception {
		Map<String, Object> attrs = attrs();
		attrs.put("com.fenvavio.ctrlcenter.currentWireType", "JTAG"); //$NON-NLS-1$ //$NON-NLS-2$
		// genericXml gets the empty internal.wirespeed entry and one with 4000000, and the test
		// expects the speed read back to be 4000000.
		LaunchScriptUtils lsu = new LaunchScriptUtils(config(attrs, genericXml("\"internal.wirespeed\" value=\"\"", //$NON-NLS-1$
				"\"internal.wirespeed\" value=\"4000000\"")), false, new NullProgressMonitor()); //$NON-NLS-1$
		RedlinkServerClient client = RedlinkServerClient.getRedlinkServer();
		// connect must leave probe 1 open, with its wire initialised as JTAG and its cores
		// configured, as the checks below read from the server.
		client.connect(1, new ConnectionDetails(lsu, null));

		RedlinkProbeStatus probe = client.getProbeStatus(1);
		assertTrue(probe.isOpen());
		assertTrue(probe.isWireInit());
		assertTrue(probe.isJtag());
		assertTrue(probe.isCoresConfigured());
		assertEquals(4000000, client.getWireSpeed(1));
	}

	@Test
	void probeStatusRefreshWhileTheServerCannotStartKeepsTheStatus() throws Exception {
		RedlinkServerEmuHandler handler = new RedlinkServerEmuHandler(null);
		IEmus[] probes = handler.discoverEmulators(new NullProgressMonitor());
		probes[0].getEmulatorName(); // the handler now acts on this probe
		noServer();
		// With an empty port preference no server can start.
		Activator.getDefault().getPreferenceStore().setValue("redlink_server_port", ""); // no server can start //$NON-NLS-1$ //$NON-NLS-2$
		try {
			// The failure is shown in a dialog, which the answer thread closes.
			// getProbeStatus(true) still returns the status held before, index 2.
			Thread user = answer("Debug Common", Shell::close); // the failure is reported //$NON-NLS-1$
			assertEquals(2, handler.getProbeStatus(true).getIndex());
			user.join();
		} finally {
			// Restores the port so later tests can start a server.
			Activator.getDefault().getPreferenceStore().setToDefault("redlink_server_port"); //$NON-NLS-1$
		}
	}

	@Test
	void connectToAPortThatDoesNotAnswerEnds() throws Exception {
		noServer();
		// The server's port on 127.0.0.1 is held by a peer that never answers
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) { //$NON-NLS-1$
			Activator.getDefault().getPreferenceStore().setValue("redlink_server_port", Integer.toString(silent.getLocalPort())); //$NON-NLS-1$
			RedlinkServerClient.getRedlinkServer();
			waitUntil(() -> Arrays.stream(Job.getJobManager().find(null)).noneMatch(j -> j.getName().startsWith("Opening RedlinkServer")), //$NON-NLS-1$
					"connect job ended"); //$NON-NLS-1$
		} finally {
			Activator.getDefault().getPreferenceStore().setToDefault("redlink_server_port"); //$NON-NLS-1$
			// Kills any server that was started while the port preference pointed at the silent
			// socket.
			ProcessUtils.killTask(SERVER);
		}
	}

	@Test
	void typedNonAsciiLineIsSentAsTyped() throws Exception {
		RedlinkServerClient client = RedlinkServerClient.getRedlinkServer();
		BlockingQueue<String> sent = new LinkedBlockingQueue<String>();
		// A proxy replaces the console callback. It records each line passed to sendReceive and
		// returns null for every method, so nothing reaches the server.
		RedlinkServerConsole.getDefault().setCallback((RedlinkServerConsole.IRedlinkServerConsoleCallback) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { RedlinkServerConsole.IRedlinkServerConsoleCallback.class },
				(proxy, method, args) -> {
					if (method.getName().equals("sendReceive")) { //$NON-NLS-1$
						sent.add((String) args[0]);
					}
					return null;
				}));
		try {
			String line = "Gr\u00fc\u00dfe"; //$NON-NLS-1$
			type(line);
			Charset charset = console().getCharset();
			// The expected value is the line after a round trip through the console's charset, so
			// the check holds whatever that charset can encode. poll gives null if nothing is sent
			// within 15 s.
			assertEquals(new String(line.getBytes(charset), charset), sent.poll(15, TimeUnit.SECONDS));
		} finally {
			// Puts the client back as the console's callback for later tests.
			RedlinkServerConsole.getDefault().setCallback(client);
		}
	}
}

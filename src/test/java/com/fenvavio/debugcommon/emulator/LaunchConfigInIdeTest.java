/*
 * Exercises the launch-configuration utilities and their registered handler inside a running
 * workbench. Each test first calls cProject, which sets up MCU preferences and two build
 * configurations and deletes the project's old launch configurations. The test then creates,
 * refreshes, selects, probes or builds launch configurations and checks the attributes stored on
 * them. Tests that open dialogs start a closer thread that polls the visible shells on the display
 * thread and answers the dialog, while the test thread waits in syncExec or join. Most tests that
 * change shared state, such as the handler list, preferences or a system property, restore it in
 * finally blocks.
 */
package com.fenvavio.debugcommon.emulator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.emulator.client.RedlinkServerClient;
import com.fenvavio.debugcommon.flash.ScriptShell;
import com.fenvavio.debugcommon.interfaces.IDebugProbe;
import com.fenvavio.debugcommon.interfaces.ILaunchConfigHandler;
import com.fenvavio.debugcommon.test.IdeExtension;
import com.fenvavio.debugcommon.ui.TabListSelectionDialog;
import com.fenvavio.utils.general.ProcessUtils;
import com.fenvavio.utils.general.Utils;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchDelegate;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationsDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.osgi.service.prefs.Preferences;

/**
 * The launch configurations of a C project (MCU settings, and the build configurations Debug and
 * Release of the CDT stand-in), made, listed, refreshed, chosen and built through
 * NXPLaunchConfigUtils and the registered handler; the .launch editor, the clean-up command and the
 * probe discovery page, in the running IDE.
 */
@ExtendWith(IdeExtension.class)
class LaunchConfigInIdeTest {
	/**
	 * Attribute key under which each launch configuration records the id of the handler that made
	 * it; the tests compare its value with HANDLE_ID.
	 */
	private static final String HANDLER = "launch.config.handler"; //$NON-NLS-1$

	/** A fresh C project with MCU settings, two build configurations and no launch configurations */
	private static IProject cProject(String name, IProject... references) throws Exception {
		// getProject only returns a handle, and create runs only when the project is missing, so a
		// rerun in the same workspace reuses the project and resets its settings below.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (!project.exists()) {
			project.create(null);
		}
		// Opened on every call, because the description and the project-scope preferences below
		// need an open project.
		project.open(null);
		IProjectDescription description = project.getDescription();
		// Replaces the references on every call, so a call without references clears any that an
		// earlier run left; lc_app is the only project made with one (lc_lib).
		description.setReferencedProjects(references);
		project.setDescription(description, null);
		// MCU settings go under the target-config node in project scope; flush persists them so
		// code reading that node from a fresh scope sees them.
		Preferences mcu = new ProjectScope(project).getNode(TargetConfig.NODE);
		mcu.put("vendor", "NXP"); //$NON-NLS-1$ //$NON-NLS-2$
		mcu.put("chip", "LPC 1768"); //$NON-NLS-1$ //$NON-NLS-2$
		mcu.put("processor", "Cortex-M3"); //$NON-NLS-1$ //$NON-NLS-2$
		mcu.flush();
		Preferences cdt = new ProjectScope(project).getNode(CoreModel.NODE);
		// Comma list of build configuration names; the tests expect one launch configuration per
		// entry, for example "... Debug" and "... Release".
		cdt.put("configurations", "Debug,Release"); //$NON-NLS-1$ //$NON-NLS-2$
		cdt.flush();
		// Removes launch configurations left by earlier runs whose project attribute names this
		// project; a configuration without the attribute reads as "" and never matches a non-empty
		// name.
		for (ILaunchConfiguration config : DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations()) {
			if (name.equals(config.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", ""))) { //$NON-NLS-1$ //$NON-NLS-2$
				config.delete();
			}
		}
		return project;
	}

	/**
	 * Sorted, so array comparisons do not depend on the order in which the launch manager or the
	 * code under test returns configurations.
	 */
	private static String[] names(ILaunchConfiguration[] configs) {
		return Arrays.stream(configs).map(ILaunchConfiguration::getName).sorted().toArray(String[]::new);
	}

	/** Runs the closer on the UI thread, every 100 ms for up to 30 s, until it returns true */
	private static Thread closer(Predicate<Shell> closer) {
		// The display is fetched on the calling thread, and the polling thread below reuses it for
		// every round.
		Display display = PlatformUI.getWorkbench().getDisplay();
		Thread thread = new Thread(() -> {
			// A one-element array, because the lambdas can only capture effectively final locals
			// yet must set the flag; for example, 300 rounds of 100 ms sleep end the polling after
			// roughly 30 s.
			boolean[] done = new boolean[1];
			for (int i = 0; i < 300 && !done[0]; i++) {
				// Widgets may be read only on the UI thread; a modal dialog opened from the test's
				// own syncExec still runs an event loop, so this syncExec is served while the test
				// thread is blocked.
				display.syncExec(() -> {
					for (Shell shell : display.getShells()) {
						try {
							// Once one shell is handled, the rest of this round is skipped and the
							// outer loop stops after its sleep.
							if (!done[0] && shell.isVisible() && closer.test(shell)) {
								done[0] = true;
							}
						} catch (RuntimeException e) {
							e.printStackTrace();
							shell.close();
							done[0] = true;
						}
					}
				});
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// Interruption ends the polling without handling any further shell.
					return;
				}
			}
		});
		thread.start();
		return thread;
	}

	private static void press(Control control, String text) {
		// Mnemonic ampersands are stripped, so a button labelled "&OK" matches "OK"; every
		// matching button in the tree receives a bare Selection event, as a click would.
		if (control instanceof Button && text.equals(((Button) control).getText().replace("&", ""))) { //$NON-NLS-1$ //$NON-NLS-2$
			((Button) control).notifyListeners(SWT.Selection, new Event());
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				press(child, text);
			}
		}
	}

	/**
	 * Collects in depth-first pre-order, so get(0) is the first match in child order; the same
	 * list is filled and returned.
	 */
	private static <T extends Control> List<T> find(Control control, Class<T> type, List<T> found) {
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				find(child, type, found);
			}
		}
		return found;
	}

	/** The interface, each method answering what the map holds under its name (else null) */
	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
		// Every call, including equals, hashCode and toString, answers the map's value for the
		// method name; names not in the map give null, which fails to unbox for a primitive return
		// type.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> answers.get(m.getName()));
	}

	@Test
	void oneLaunchConfigurationPerBuildOutputIsCreatedOnce() throws Exception {
		IProject project = cProject("lc_create"); //$NON-NLS-1$
		// Creation with the probe id is expected to give one configuration per build
		// configuration, which is two here.
		ILaunchConfiguration[] created = NXPLaunchConfigUtils.createLaunchConfigurations(project, CRTLaunchConfigHandler.PROBE_ID);

		assertArrayEquals(new String[] { "lc_create LinkServer Debug", "lc_create LinkServer Release" }, names(created)); //$NON-NLS-1$ //$NON-NLS-2$
		for (ILaunchConfiguration config : created) {
			// cfg is the build configuration name after the prefix; for "lc_create LinkServer
			// Debug" it is "Debug", which gives the program "Debug/lc_create.axf" and the id
			// CONFIG_ID_PREFIX + "Debug".
			String cfg = config.getName().substring("lc_create LinkServer ".length()); //$NON-NLS-1$
			assertEquals(project, config.getFile().getProject());
			assertEquals("lc_create", config.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", "")); //$NON-NLS-1$
			assertEquals(cfg + "/lc_create.axf", config.getAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", "")); //$NON-NLS-1$
			assertEquals(CoreModel.CONFIG_ID_PREFIX + cfg, config.getAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR", "")); //$NON-NLS-1$
			assertEquals(CRTLaunchConfigHandler.PROBE_ID, config.getAttribute("com.fenvavio.ctrlcenter.OFSemuDetails", "")); //$NON-NLS-1$
			assertEquals(CRTLaunchConfigHandler.HANDLE_ID, config.getAttribute(HANDLER, "")); //$NON-NLS-1$
		}

		// A second creation call must reuse the existing configurations: the names are the same
		// and the launch manager's total count is unchanged.
		int all = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations().length;
		assertArrayEquals(names(created), names(NXPLaunchConfigUtils.createLaunchConfigurations(project, CRTLaunchConfigHandler.PROBE_ID)));
		assertEquals(all, DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations().length);
		assertArrayEquals(names(created), names(NXPLaunchConfigUtils.getLaunchConfigurations(project)));
	}

	@Test
	void refreshRecreatesTheLaunchConfigurationsKeepingTheirTargetSettings() throws Exception {
		IProject project = cProject("lc_refresh"); //$NON-NLS-1$
		for (ILaunchConfiguration config : NXPLaunchConfigUtils.createLaunchConfigurations(project, CRTLaunchConfigHandler.PROBE_ID)) {
			ILaunchConfigurationWorkingCopy wc = config.getWorkingCopy();
			// One attribute that a refresh must carry over and one it must drop, saved on every
			// configuration before the refresh.
			wc.setAttribute("com.fenvavio.ctrlcenter.targetname", "kept"); //$NON-NLS-1$ //$NON-NLS-2$
			wc.setAttribute("user.setting", "dropped"); //$NON-NLS-1$ //$NON-NLS-2$
			wc.doSave();
		}

		NXPLaunchConfigUtils.refreshLaunchConfigs(project);

		ILaunchConfiguration[] refreshed = NXPLaunchConfigUtils.getLaunchConfigurations(project);
		assertArrayEquals(new String[] { "lc_refresh LinkServer Debug", "lc_refresh LinkServer Release" }, names(refreshed)); //$NON-NLS-1$ //$NON-NLS-2$
		for (ILaunchConfiguration config : refreshed) {
			assertEquals("kept", config.getAttribute("com.fenvavio.ctrlcenter.targetname", "")); //$NON-NLS-1$ //$NON-NLS-2$
			assertFalse(config.hasAttribute("user.setting")); //$NON-NLS-1$
		}
	}

	@Test
	void refreshWithoutAProbeUsesTheHandlerThatTheLaunchConfigurationsName() throws Exception {
		IProject project = cProject("lc_noprobe"); //$NON-NLS-1$
		// as an earlier session left it: no handler recorded for the project
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType("com.fenvavio.dsfdebug.crtmcu.launchType") //$NON-NLS-1$
				.newInstance(project, "lc_noprobe LinkServer Debug"); //$NON-NLS-1$
		wc.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", "lc_noprobe"); //$NON-NLS-1$ //$NON-NLS-2$
		wc.setAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR", CoreModel.CONFIG_ID_PREFIX + "Debug"); //$NON-NLS-1$ //$NON-NLS-2$
		wc.setAttribute(HANDLER, CRTLaunchConfigHandler.HANDLE_ID);
		wc.doSave();

		// Refreshing for Release must find the handler through the existing Debug configuration's
		// attribute, then name and tag the new configuration after that handler.
		ILaunchConfiguration release = NXPLaunchConfigUtils.refreshLaunchConfiguration(project, CoreModel.CONFIG_ID_PREFIX + "Release", new Path("Release/lc_noprobe.axf")); //$NON-NLS-1$ //$NON-NLS-2$

		assertEquals("lc_noprobe LinkServer Release", release.getName()); //$NON-NLS-1$
		assertEquals(CRTLaunchConfigHandler.HANDLE_ID, release.getAttribute(HANDLER, "")); //$NON-NLS-1$
	}

	@Test
	void eachProjectIsRecordedWithItsHandler() throws Exception {
		IProject first = cProject("lc_first"); //$NON-NLS-1$
		IProject second = cProject("lc_second"); //$NON-NLS-1$
		NXPLaunchConfigUtils.createLaunchConfigurations(first, CRTLaunchConfigHandler.PROBE_ID);
		NXPLaunchConfigUtils.createLaunchConfigurations(second, CRTLaunchConfigHandler.PROBE_ID);

		// Both projects were created with the same probe id, so each must be recorded with the one
		// handler that id finds.
		ILaunchConfigHandler handler = NXPLaunchConfigUtils.findHandle(CRTLaunchConfigHandler.PROBE_ID);
		assertEquals(handler, NXPLaunchConfigUtils.getConfigurationHandle(first));
		assertEquals(handler, NXPLaunchConfigUtils.getConfigurationHandle(second));
	}

	/** The class builds its handlers when it loads, which a launch job may be the first to do */
	@Test
	void handlersBuiltOffTheUiThreadAreMade() throws Exception {
		// Reflection reaches the private builder; a second call appends another set of handlers to
		// the same list that getExtensions returns, so the list doubles.
		Method buildExtension = NXPLaunchConfigUtils.class.getDeclaredMethod("buildExtension"); //$NON-NLS-1$
		buildExtension.setAccessible(true);
		List<ILaunchConfigHandler> handlers = NXPLaunchConfigUtils.getExtensions();
		int built = handlers.size();
		// Pins that the test runs off the display thread, which is the case a launch job meets
		// when it is the first to load the class.
		assertFalse(Display.getDefault().getThread() == Thread.currentThread());
		try {
			buildExtension.invoke(null);
			assertEquals(2 * built, handlers.size());
			assertTrue(handlers.get(built) instanceof CRTLaunchConfigHandler);
		} finally {
			// Drops the appended handlers even when an assertion fails, so later tests still see a
			// single set.
			handlers.subList(built, handlers.size()).clear();
		}
	}

	@Test
	void severalMatchingLaunchConfigurationsAreChosenFromTheTabList() throws Exception {
		IProject project = cProject("lc_select"); //$NON-NLS-1$
		ILaunchConfiguration[] launches = NXPLaunchConfigUtils.createLaunchConfigurations(project, CRTLaunchConfigHandler.PROBE_ID);
		// a build configuration whose output no launch runs: every launch matches as well
		IProject other = cProject("lc_other"); //$NON-NLS-1$
		// Finds the selection dialog and ticks its Release row; setChecked alone fires no event,
		// so a Selection event with detail CHECK is sent as a click would send it before OK is
		// pressed.
		Thread closer = closer(shell -> {
			if (!(shell.getData() instanceof TabListSelectionDialog)) {
				return false;
			}
			Table table = find(shell, Table.class, new ArrayList<>()).get(0);
			TableItem item = Arrays.stream(table.getItems()).filter(i -> i.getText(0).endsWith("Release")).findFirst().get(); //$NON-NLS-1$
			item.setChecked(true);
			Event check = new Event();
			check.item = item;
			check.detail = SWT.CHECK;
			table.notifyListeners(SWT.Selection, check);
			press(shell, "OK"); //$NON-NLS-1$
			return true;
		});
		AtomicReference<ILaunchConfiguration[]> selected = new AtomicReference<>();
		// selectLaunch opens a modal dialog and must run on the UI thread; syncExec blocks the
		// test thread until the closer has answered, and the AtomicReference carries the result
		// out.
		Display.getDefault().syncExec(() -> selected.set(NXPLaunchConfigUtils.selectLaunch(project, null, launches,
				BuildUtils.getBuildConfigurations(other)[0])));
		// Joining ensures the closer has finished before the result is checked.
		closer.join();

		assertArrayEquals(new String[] { "lc_select LinkServer Release" }, names(selected.get())); //$NON-NLS-1$
	}

	@Test
	void setProbeWritesTheProbeIntoEachLaunchConfiguration() throws Exception {
		IProject project = cProject("lc_probe"); //$NON-NLS-1$
		ILaunchConfiguration[] launches = NXPLaunchConfigUtils.createLaunchConfigurations(project, CRTLaunchConfigHandler.PROBE_ID);
		ILaunchConfigHandler handler = NXPLaunchConfigUtils.findHandle(CRTLaunchConfigHandler.PROBE_ID);

		// The probe argument is null, so only the probe string and the non-stop flag are checked
		// afterwards.
		handler.setProbe(launches, "LinkServer:1234", null); //$NON-NLS-1$

		for (ILaunchConfiguration config : NXPLaunchConfigUtils.getLaunchConfigurations(project)) {
			assertEquals("LinkServer:1234", config.getAttribute("com.fenvavio.ctrlcenter.OFSemuDetails", "")); //$NON-NLS-1$ //$NON-NLS-2$
			// Default true, so the assertion passes only when the attribute is stored and false.
			assertFalse(config.getAttribute("org.eclipse.cdt.dsf.gdb.NON_STOP", true)); //$NON-NLS-1$
		}
	}

	@Test
	void buildBeforeLaunchBuildsTheReferencesFirstWithAutoBuildOff() throws Exception {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceDescription description = workspace.getDescription();
		// Auto-building is switched on first, so the final assertion shows that the build call
		// restored it; entries gain " auto" if a build started while it was on.
		description.setAutoBuilding(true);
		workspace.setDescription(description);
		IProject lib = cProject("lc_lib"); //$NON-NLS-1$
		IProject app = cProject("lc_app", lib); //$NON-NLS-1$
		ILaunchConfigurationWorkingCopy launch = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.fenvavio.dsfdebug.crtmcu.launchType").newInstance(null, "lc_app build"); //$NON-NLS-1$ //$NON-NLS-2$
		// Build-before-launch set to 1 on an unsaved working copy with no container; the copy is
		// only handed to the build call.
		launch.setAttribute("org.eclipse.cdt.launch.ATTR_BUILD_BEFORE_LAUNCH_ATTR", 1); //$NON-NLS-1$
		List<String> builds = new ArrayList<>();
		IResourceChangeListener listener = event -> {
			// Only pre-build events whose source is a project are recorded, which gives one entry
			// per project build in order.
			if (event.getSource() instanceof IProject) {
				builds.add(((IProject) event.getSource()).getName() + (workspace.isAutoBuilding() ? " auto" : "")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		};
		workspace.addResourceChangeListener(listener, IResourceChangeEvent.PRE_BUILD);
		try {
			assertTrue(NXPLaunchConfigUtils.build(app, "Build", launch)); //$NON-NLS-1$
		} finally {
			workspace.removeResourceChangeListener(listener);
		}

		// The referenced lib is built before app, and neither entry carries " auto", so
		// auto-building was off during both builds.
		assertEquals(Arrays.asList("lc_lib", "lc_app"), builds); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(workspace.isAutoBuilding());
	}

	@Test
	void openingALaunchFileOpensTheLaunchConfigurationDialogOnIt() throws Exception {
		IProject project = cProject("lc_open"); //$NON-NLS-1$
		ILaunchConfiguration config = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType("com.fenvavio.dsfdebug.crtmcu.launchType") //$NON-NLS-1$
				.newInstance(project, "lc_open LinkServer Debug").doSave(); //$NON-NLS-1$
		AtomicReference<String> opened = new AtomicReference<>();
		Thread closer = closer(shell -> {
			if ("Save changes?".equals(shell.getText())) { // the flash tab's defaults are not saved
				press(shell, "No"); //$NON-NLS-1$
				return false;
			}
			if (!(shell.getData() instanceof LaunchConfigurationsDialog)) {
				// Shells other than the launch dialog end the polling only after a name was
				// captured and no launch dialog remains open.
				return opened.get() != null && Arrays.stream(shell.getDisplay().getShells()).noneMatch(s -> s.getData() instanceof LaunchConfigurationsDialog);
			}
			if (opened.get() == null) {
				// Records the Text whose content equals the configuration name, or else the shell
				// title, so a failure shows what actually opened.
				opened.set(find(shell, org.eclipse.swt.widgets.Text.class, new ArrayList<>()).stream()
						.map(org.eclipse.swt.widgets.Text::getText).filter(config.getName()::equals).findFirst().orElse(shell.getText()));
				shell.getDisplay().asyncExec(shell::close);
			}
			return false;
		});
		// asyncExec rather than syncExec: opening the editor shows the modal dialog, and the test
		// thread waits on join instead; an exception's text lands in opened and so appears in the
		// assertion.
		Display.getDefault().asyncExec(() -> {
			try {
				IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), config.getFile());
			} catch (Exception e) {
				opened.set(e.toString());
			}
		});
		closer.join();

		assertEquals(config.getName(), opened.get());
	}

	@Test
	void cleanUpKillsTheRunningServerAfterConfirmation() throws Exception {
		String server = RedlinkServerClient.REDLINK_SERVER_EXE;
		// Kills leftover servers first so that the pid check below reflects only this test's
		// server.
		ProcessUtils.killTask(server); // servers that earlier tests left running
		int port;
		// Port 0 asks the system for a free port; the socket closes before the server starts,
		// leaving the port free for its telnet option.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Process process = new ProcessBuilder(Utils.getInstallHome().append("bin").append(server).toOSString(), "-telnetport=" + port).start(); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			// Waits up to 5 s (50 rounds of 100 ms) for the process to appear in the pid list.
			for (int i = 0; i < 50 && ProcessUtils.getPids(server).length == 0; i++) {
				Thread.sleep(100);
			}
			assertTrue(ProcessUtils.getPids(server).length > 0);
			Thread closer = closer(shell -> {
				// Only a MessageDialog with a label that is exactly this question is answered;
				// other shells yield null, compare unequal and return false.
				if (!"Are you sure you want to kill all active debug components?".equals(shell.getData() instanceof org.eclipse.jface.dialogs.MessageDialog //$NON-NLS-1$
						? find(shell, org.eclipse.swt.widgets.Label.class, new ArrayList<>()).stream().map(l -> l.getText())
								.filter(t -> t.startsWith("Are you sure")).findFirst().orElse(null) //$NON-NLS-1$
						: null)) {
					return false;
				}
				press(shell, "OK"); //$NON-NLS-1$
				return true;
			});
			Display.getDefault().syncExec(() -> {
				try {
					// The command runs on the UI thread and shows the confirmation that the closer
					// accepts; a checked exception is rethrown so that syncExec reports it.
					PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.fenvavio.debugcommon.commands.cleanUp", null); //$NON-NLS-1$
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			closer.join();
			// Gives the clean-up up to 10 s (100 rounds of 100 ms) to end the server.
			for (int i = 0; i < 100 && process.isAlive(); i++) {
				Thread.sleep(100);
			}
			assertFalse(process.isAlive());
		} finally {
			// Runs whether or not the assertions pass, so no server outlives the test.
			process.destroyForcibly();
		}
	}

	@Test
	void aHandlerUncheckedOnTheDiscoveryPageStaysDisabled() throws Exception {
		ILaunchConfigHandler handler = NXPLaunchConfigUtils.findHandle(CRTLaunchConfigHandler.PROBE_ID);
		AtomicReference<String[]> rows = new AtomicReference<>();
		Thread closer = closer(shell -> {
			if (!(shell.getData() instanceof PreferenceDialog)) {
				return false;
			}
			// The check-style table lists the handlers; its rows are recorded, the first is
			// unticked, and Apply and Close stores the change.
			Table table = find(shell, Table.class, new ArrayList<>()).stream().filter(t -> (t.getStyle() & SWT.CHECK) != 0).findFirst().get();
			rows.set(Arrays.stream(table.getItems()).map(TableItem::getText).toArray(String[]::new));
			table.getItem(0).setChecked(false);
			press(shell, "Apply and Close"); //$NON-NLS-1$
			return true;
		});
		Display.getDefault().syncExec(() -> org.eclipse.ui.dialogs.PreferencesUtil.createPreferenceDialogOn(null,
				"com.fenvavio.debugcommon.emulator.pref.EmulatorsSelectionPrefPage", null, null).open()); //$NON-NLS-1$
		closer.join();

		assertArrayEquals(new String[] { handler.getProbeName() }, rows.get());
		assertFalse(handler.isEnabled());
		// A fresh store over the same instance scope, with only the default set, reads the
		// persisted value rather than the plugin store's cached one.
		ScopedPreferenceStore restarted = new ScopedPreferenceStore(InstanceScope.INSTANCE, Activator.getDefault().getPluginID());
		restarted.setDefault(handler.getProbeName(), handler.getDefaultEnablement());
		assertFalse(restarted.getBoolean(handler.getProbeName()));
		// Re-enables the handler and its preference for later tests; this is not in a finally
		// block, so a failed assertion above leaves it disabled.
		handler.setEnabled(true);
		Activator.getDefault().getPreferenceStore().setValue(handler.getProbeName(), true);
	}

	/** With the standard CDT launch mapping the mapped delegate is taken, wherever the type lists it */
	@Test
	void theMappedDelegateIsTakenWithExtendedTools() throws Exception {
		// Two distinct no-op delegates; assertSame checks identity, so only the mapped one passes.
		ILaunchConfigurationDelegate other = (c, m, l, p) -> { }, mapped = (c, m, l, p) -> { };
		// The mapped delegate is listed second, so returning the first listed delegate would fail
		// the test.
		ILaunchDelegate[] delegates = {
				proxy(ILaunchDelegate.class, Map.of("getId", "other.delegate", "getName", "Other", "getDelegate", other)), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				proxy(ILaunchDelegate.class, Map.of("getId", "com.fenvavio.dsfdebug.dsf.MCULaunch", "getName", "MCU", "getDelegate", mapped)) }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// The type proxy answers only getDelegates and getIdentifier; the working copy below comes
		// from the real launch type.
		ILaunchConfigurationType type = proxy(ILaunchConfigurationType.class,
				Map.of("getDelegates", delegates, "getIdentifier", "com.fenvavio.dsfdebug.crtmcu.launchType")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.fenvavio.dsfdebug.crtmcu.launchType").newInstance(null, "lc_delegate"); //$NON-NLS-1$ //$NON-NLS-2$
		// The extended-tools property is on only for this call and is cleared in finally.
		System.setProperty("com.fenvavio.extendedTools", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			assertSame(mapped, ((CRTLaunchConfigHandler) NXPLaunchConfigUtils.findHandle(CRTLaunchConfigHandler.PROBE_ID)).getDelegate(type, wc, "debug")); //$NON-NLS-1$
		} finally {
			System.clearProperty("com.fenvavio.extendedTools"); //$NON-NLS-1$
		}
	}

	/** The flash command's script drops the progress option and keeps a path that holds "-g" */
	@Test
	void theCommandScriptKeepsAPathWithDashG() throws Exception {
		IProject project = cProject("lc-gdb"); //$NON-NLS-1$
		// The absolute location joined with "Debug/lc-gdb.axf", written with forward slashes, so
		// the project name puts "-g" inside the path.
		String axf = project.getLocation().append("Debug/lc-gdb.axf").toPortableString(); //$NON-NLS-1$
		// For example, the command ends with the quoted path followed by -g and --debug 2; the
		// script must end with the quoted path and one space, keeping the path's "-g" intact.
		String script = ((CRTLaunchConfigHandler) NXPLaunchConfigUtils.findHandle(CRTLaunchConfigHandler.PROBE_ID)).cleanCommand(
				"crt_emu_cm_redlink --flash-load-exec \"" + axf + "\" -g --debug 2 ", TargetConfig.findTargetConfig("lc-gdb"), ScriptShell.BOURNE_SHELL); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		assertTrue(script.endsWith("/lc-gdb/Debug/lc-gdb.axf\" "), script); //$NON-NLS-1$
	}

	/** Non-stop set twice on a launch puts its commands into the stored init script once */
	@Test
	void nonStopCommandsGoIntoTheInitScriptOnce() throws Exception {
		IProject project = cProject("lc_nonstop"); //$NON-NLS-1$
		ILaunchConfiguration[] launches = NXPLaunchConfigUtils.createLaunchConfigurations(project, CRTLaunchConfigHandler.PROBE_ID);
		// The probe answers true for hasNonStop and isNonStop; any other method it is asked
		// returns null.
		IDebugProbe probe = proxy(IDebugProbe.class, Map.of("hasNonStop", true, "isNonStop", true)); //$NON-NLS-1$ //$NON-NLS-2$
		ILaunchConfigHandler handler = NXPLaunchConfigUtils.findHandle(CRTLaunchConfigHandler.PROBE_ID);

		handler.setProbe(launches, "LinkServer:1234", probe); //$NON-NLS-1$
		// Set a second time on the same launches, which must not add the non-stop commands again.
		handler.setProbe(launches, "LinkServer:1234", probe); //$NON-NLS-1$

		for (ILaunchConfiguration config : NXPLaunchConfigUtils.getLaunchConfigurations(project)) {
			String xml = config.getAttribute("com.fenvavio.ctrlcenter.targetconfig", ""); //$NON-NLS-1$ //$NON-NLS-2$
			// split gives one more part than there are occurrences when none ends the text: one
			// occurrence gives 2, two give 3; the script is shown if the assertion fails.
			assertEquals(2, xml.split("set non-stop on").length, xml); //$NON-NLS-1$
		}
	}

	/** The launch configurations of one handler leave out those of another */
	@Test
	void aHandlersLaunchConfigurationsLeaveOutAnotherHandlers() throws Exception {
		IProject project = cProject("lc_handlers"); //$NON-NLS-1$
		ILaunchConfiguration[] created = NXPLaunchConfigUtils.createLaunchConfigurations(project, CRTLaunchConfigHandler.PROBE_ID);
		// A copy of the Debug configuration, saved in the same project under a different handler
		// id.
		ILaunchConfigurationWorkingCopy wc = created[0].copy("lc_handlers Other Debug"); //$NON-NLS-1$
		wc.setAttribute(HANDLER, "lc.other.handler"); //$NON-NLS-1$
		wc.doSave();
		List<ILaunchConfigHandler> handlers = NXPLaunchConfigUtils.getExtensions();
		// Registers a second handler that answers only getId, so that the other id belongs to a
		// known handler; it is removed by index in finally, which relies on it staying last.
		handlers.add(proxy(ILaunchConfigHandler.class, Map.of("getId", "lc.other.handler"))); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			// Asked for the CRT handler, the lookup must return only the two originals and leave
			// out the copy.
			assertArrayEquals(names(created), names(NXPLaunchConfigUtils.getLaunchConfigurations(project, NXPLaunchConfigUtils.findHandle(CRTLaunchConfigHandler.PROBE_ID))));
		} finally {
			handlers.remove(handlers.size() - 1);
		}
	}

	/** Build all waited for on the UI thread first saves the open editors, as the workbench is set to */
	@Test
	void buildAllFromTheUiThreadSavesTheEditorsFirst() throws Exception {
		IFile file = cProject("lc_save").getFile("notes.txt"); //$NON-NLS-1$ //$NON-NLS-2$
		if (file.exists()) {
			// Recreated empty on every run, so the content check below cannot pass on a leftover
			// file.
			file.delete(true, null);
		}
		file.create(new ByteArrayInputStream(new byte[0]), true, null);
		IEclipsePreferences ide = InstanceScope.INSTANCE.getNode("org.eclipse.ui.ide"); //$NON-NLS-1$
		// Turns on the workbench's save-all-before-build preference; it is removed in finally.
		ide.putBoolean("SAVE_ALL_BEFORE_BUILD", true); //$NON-NLS-1$
		AtomicBoolean built = new AtomicBoolean();
		try {
			Display.getDefault().syncExec(() -> {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				try {
					ITextEditor editor = (ITextEditor) IDE.openEditor(page, file, "org.eclipse.ui.DefaultTextEditor"); //$NON-NLS-1$
					// Makes the editor dirty with "saved" without saving it.
					editor.getDocumentProvider().getDocument(editor.getEditorInput()).set("saved"); //$NON-NLS-1$
					built.set(BuildUtils.buildProject(null, "Build", BuildUtils.FULL_BUILD, true, true)); //$NON-NLS-1$
					// The editor closes without saving, so the file on disk holds "saved" only if
					// the build call saved it.
					page.closeEditor(editor, false);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		} finally {
			ide.remove("SAVE_ALL_BEFORE_BUILD"); //$NON-NLS-1$
		}

		assertTrue(built.get());
		// Reads the stored contents, not the editor's document.
		assertEquals("saved", new String(file.getContents().readAllBytes())); //$NON-NLS-1$
	}
}

/*
 * Builds workspace projects whose MCU settings sit in the TargetConfig preference node, then
 * checks in the running IDE what the debug-configuration code derives from them. project creates
 * or reuses a project and replaces its node with the given key/value pairs; mcu adds a fixed chip
 * description and returns the TargetConfig found for it. Tests look up the generic configuration,
 * drive the required-options handler while a helper thread reads and closes its dialog, and
 * inspect the command lines and chip files the stub utilities write under the project's export
 * folder. Each test rewrites the settings of the projects it uses, so earlier values do not carry
 * over.
 */
package com.fenvavio.debugcommon.debugconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.config.database.StubXMLUtilities;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.target.TargetElementDB;
import com.fenvavio.debugcommon.emulator.StubUtilities;
import com.fenvavio.debugcommon.test.IdeExtension;
import com.fenvavio.debugcommon.utils.LaunchFixture;
import com.fenvavio.utils.general.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.osgi.service.prefs.Preferences;

/**
 * A project's MCU settings, the generic debug configuration found for them, the required-options
 * handler it names and the stub options from the chip data, in the running IDE.
 */
@ExtendWith(IdeExtension.class)
class DbgCfgInIdeTest {

	/**
	 * settings alternate key and value, so the count must be even. clear drops keys an earlier
	 * test left, and flush writes the node before TargetConfig reads it.
	 */
	private static IProject project(String name, String... settings) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		Preferences node = new ProjectScope(project).getNode(TargetConfig.NODE);
		node.clear();
		for (int i = 0; i < settings.length; i += 2) {
			node.put(settings[i], settings[i + 1]);
		}
		node.flush();
		return project;
	}

	private static TargetConfig mcu(String name, String... more) throws Exception {
		// memory lists regions separated by ';', each id:type:location:size with an optional flash
		// driver file. Here that is a flash region at 0x0 of size 0x80000 with a driver, and a RAM
		// region at 0x10000000 of size 0x8000.
		List<String> settings = new ArrayList<String>(Arrays.asList("vendor", "NXP", "chip", "LPC 1768", "processor", "Cortex-M3", //$NON-NLS-1$
				"memory", "Flash:Flash:0x0:0x80000:LPC175x.cfx;Ram:RAM:0x10000000:0x8000")); //$NON-NLS-1$
		// Extra pairs follow the defaults and node.put runs in order, so a repeated key such as
		// memory replaces the default value.
		settings.addAll(Arrays.asList(more));
		project(name, settings.toArray(new String[0]));
		return TargetConfig.findTargetConfig(name);
	}

	@Test
	void projectSettingsGiveTheTargetOrNone() throws Exception {
		TargetConfig tc = mcu("mcu"); //$NON-NLS-1$
		assertEquals("NXP", tc.getVendorPackage().getVendor());
		assertEquals("LPC 1768", tc.getVendorPackage().getChip());
		assertEquals("Cortex-M3", tc.getProcessor());
		// Both regions are parsed: the second is the RAM at 0x10000000, and the first, the flash
		// region, is flagged as the default flash.
		assertEquals(2, tc.getInfolistDB().getConfigInfo().getConfigMemory().length);
		assertEquals(0x10000000L, tc.getInfolistDB().getConfigInfo().getConfigMemory()[1].getLocation());
		assertTrue(tc.getInfolistDB().getConfigInfo().getConfigMemory()[0].isDefaultFlash());

		// A project without MCU settings and a name with no project both give null.
		project("plain"); //$NON-NLS-1$
		assertNull(TargetConfig.findTargetConfig("plain")); //$NON-NLS-1$
		assertNull(TargetConfig.findTargetConfig("absent")); //$NON-NLS-1$
	}

	@Test
	void genericConfigurationIsFoundParsedAndNamed() throws Exception {
		TargetConfig tc = mcu("mcu"); //$NON-NLS-1$
		DbgCfgManager manager = DbgCfgManager.getDefault();
		// Lookup by vendor, chip and processor puts the generic configuration first.
		assertEquals("Generic", manager.getDebugConfig("NXP", "LPC 1768", "Cortex-M3", null, tc.getVendorPackage()).get(0).getName());
		TargetElementDB db = manager.getDB(tc);
		assertEquals("Generic", db.getName());
		// Among the replace properties, the one whose var is internal.wiretype carries the wire
		// list; get throws if none is found, which fails the test.
		assertEquals("SWD*,JTAG", Arrays.stream(db.getReplaceProperties())
				.filter(p -> "internal.wiretype".equals(p.getProperty("var"))).findFirst().get().getProperty("value"));
		// A URL is found only for a configuration the target offers; an unknown name gives null.
		assertNotNull(manager.getDebugConfigURL(tc, "Generic"));
		assertNull(manager.getDebugConfigURL(tc, "Other"));
	}

	@Test
	void missingRequiredOptionsAreListedByTheDefaultHandler() throws Exception {
		TargetConfig tc = mcu("mcu"); //$NON-NLS-1$
		TargetElementDB db = new TargetElementDB();
		// The DB is parsed here from the generic configuration's URL rather than taken from getDB.
		db.parseConfig(DbgCfgManager.getDefault().getDebugConfigURL(tc, "Generic"), "Generic", tc);
		ArrayList<Properties> missing = new ArrayList<Properties>();
		Properties option = new Properties();
		option.setProperty("name", "Probe serial number");
		missing.add(option);
		// A proxy launch configuration whose every method returns "mcu", the name of the project
		// set up above.
		ILaunchConfiguration config = (ILaunchConfiguration) Proxy.newProxyInstance(ILaunchConfiguration.class.getClassLoader(),
				new Class<?>[] { ILaunchConfiguration.class }, (proxy, method, args) -> "mcu"); //$NON-NLS-1$

		AtomicReference<String> message = new AtomicReference<String>();
		Display display = PlatformUI.getWorkbench().getDisplay();
		// The handler shows a message titled with the configuration name and returns only once it
		// closes. So this thread polls every 100 ms, up to 300 times (about 30 seconds), for a
		// visible shell of that title, records its label texts and closes it. join then waits for
		// the thread to end.
		Thread closer = new Thread(() -> {
			for (int i = 0; i < 300 && message.get() == null; i++) {
				display.syncExec(() -> {
					for (Shell shell : display.getShells()) {
						if ("Generic".equals(shell.getText()) && shell.isVisible()) {
							message.set(texts(shell));
							shell.close();
						}
					}
				});
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		closer.start();
		boolean cancel = DbgCfgManager.getDefault().invokeRequiredhandler("Generic", db, config, missing, tc);
		closer.join();

		// Closing the message counts as cancel. The message names the target and lists each
		// missing option's name after a dash.
		assertTrue(cancel);
		assertTrue(message.get().contains("Missing debug options for NXP LPC 1768"), message.get());
		assertTrue(message.get().contains("-   Probe serial number"), message.get());
	}

	/**
	 * Joins the text of every Label under the control, depth-first, one per line.
	 */
	private static String texts(Control control) {
		StringBuilder sb = new StringBuilder(control instanceof Label ? ((Label) control).getText() + "\n" : "");
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				sb.append(texts(child));
			}
		}
		return sb.toString();
	}

	@Test
	void stubGetsFlashDriverAndChipFiles() throws Exception {
		// flashDriver sets a default driver. With configEdited set, the command gains -x with the
		// export folder, and the chip files are written there.
		TargetConfig tc = mcu("mcu", "flashDriver", "Default.cfx", "configEdited", "true"); //$NON-NLS-1$
		IPath home = tc.getProject().getLocation().append("export");
		String cmd = new StubXMLUtilities(tc).configureFlashAndMemory(home, "stub -pLPC 1768", null, new NullProgressMonitor());
		// The space in the chip name becomes an underscore in -p, the default driver is appended,
		// and -x gives the export folder in portable form.
		assertEquals("stub -pLPC_1768 -flash-driver=Default.cfx -x\"" + home.toPortableString() + "\"", cmd);
		// The chip file names the part file, and the part file lists each memory region from the
		// settings.
		assertTrue(Files.readString(home.append("LPC_1768.xml").toFile().toPath()).contains("xml_file='LPC_1768_part.xml'"));
		String part = Files.readString(home.append("LPC_1768_part.xml").toFile().toPath());
		assertTrue(part.contains("<memory id=\"Ram\" type=\"RAM\" location=\"0x10000000\" size=\"0x8000\"/>"), part);

		// without a default driver, the driver of the default flash; none when it is overridden by ""
		StubXMLUtilities su = new StubXMLUtilities(mcu("mcu")); //$NON-NLS-1$
		// Without configEdited no -x is added, and the "" override adds no driver, so the command
		// comes back unchanged.
		assertEquals("stub", su.configureFlashAndMemory(home, "stub", "", new NullProgressMonitor()));
		assertEquals("stub -flash-driver=LPC175x.cfx", su.configureFlashDriver("stub"));
	}

	@Test
	void aTargetWithoutProcessorGivesAPartFileWithoutOne() throws Exception {
		// A target with only a vendor, a chip and two flash regions: the slash and space in the
		// chip name become underscores in the file name and in the info element.
		project("acme", "vendor", "Acme", "chip", "KX/64 B", "memory", "Boot:Flash:0x0:0x1000;Main:Flash:0x1000:0x10000"); //$NON-NLS-1$
		IPath home = ResourcesPlugin.getWorkspace().getRoot().getProject("acme").getLocation().append("export"); //$NON-NLS-1$
		new StubXMLUtilities(TargetConfig.findTargetConfig("acme")).generateXMLFiles(home); //$NON-NLS-1$
		String part = Files.readString(home.append("KX_64_B_part.xml").toFile().toPath()); //$NON-NLS-1$
		assertTrue(part.contains("<info chip=\"KX_64_B\">"), part); //$NON-NLS-1$
	}

	@Test
	void aChipFileThatTheInstallLacksIsNotCopied() throws Exception {
		// chipFile names a file the install does not hold; the command still ends with -x and the
		// part file is still written.
		TargetConfig tc = mcu("mcu", "configEdited", "true", "chipFile", "NotInstalled.xml"); //$NON-NLS-1$
		IPath home = tc.getProject().getLocation().append("export"); //$NON-NLS-1$
		String cmd = new StubXMLUtilities(tc).configureFlashAndMemory(home, "stub -pLPC 1768", null, new NullProgressMonitor()); //$NON-NLS-1$
		assertTrue(cmd.endsWith("-x\"" + home.toPortableString() + "\""), cmd); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(home.append("LPC_1768_part.xml").toFile().exists()); //$NON-NLS-1$
	}

	@Test
	void theLaunchDialogOpenedLaterLeavesNoTimerThread() throws Exception {
		TargetConfig tc = mcu("mcu"); //$NON-NLS-1$
		TargetElementDB db = DbgCfgManager.getDefault().getDB(tc);
		ILaunchConfiguration config = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType("com.fenvavio.dsfdebug.crtmcu.launchType") //$NON-NLS-1$
				.newInstance(null, "timer").doSave(); //$NON-NLS-1$
		// One empty option in the missing list is enough for the handler to show its message.
		ArrayList<Properties> missing = new ArrayList<Properties>(List.of(new Properties()));
		// the handler after OK in its message, and the older handler's delayed open
		for (Runnable open : new Runnable[] { () -> {
			LaunchFixture.answer("Generic", shell -> LaunchFixture.click(LaunchFixture.button(shell, "OK"))); //$NON-NLS-1$ //$NON-NLS-2$
			DbgCfgManager.getDefault().invokeRequiredhandler("Generic", db, config, missing, tc); //$NON-NLS-1$
		}, () -> new AbstractDbgCfgRequiredHandler() {
			@Override
			public boolean handleMissingRequired(TargetElementDB targetDb, ILaunchConfiguration c, ArrayList<Properties> differences) {
				return false;
			}
		}.openLaunchConfigDialog(0, config) }) {
			// Threads that existed before opening are left out, so only Timer- threads started by
			// this opening are checked. Each gets five seconds to end after the dialog closes.
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			open.run();
			LaunchFixture.answer("Debug Configurations", Shell::close).join(); //$NON-NLS-1$
			Set<Thread> timers = Thread.getAllStackTraces().keySet().stream()
					.filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).collect(Collectors.toSet()); //$NON-NLS-1$
			for (Thread timer : timers) {
				timer.join(5000);
				assertFalse(timer.isAlive(), timer.getName());
			}
		}
		// The saved configuration is deleted so later tests do not see it.
		config.delete();
	}

	@Test
	void olderStubUtilitiesKeepsPercentSignsAndClosesTheChipFileOnFailure() throws Exception {
		// A region id containing '%' must reach the part file unchanged. The chip file named here
		// is one the install's bin folder holds, which the descriptor check below relies on.
		TargetConfig tc = mcu("mcu", "configEdited", "true", "chipFile", "redlinkscripts.xml", //$NON-NLS-1$
				"memory", "Flash:Flash:0x0:0x80000;RAM%2:RAM:0x10000000:0x8000"); //$NON-NLS-1$
		IPath home = tc.getProject().getLocation().append("export"); //$NON-NLS-1$
		home.toFile().mkdirs();
		new StubUtilities(tc).configureFlashAndMemory(home, "stub", new NullProgressMonitor()); //$NON-NLS-1$
		String part = Files.readString(home.append("LPC_1768_part.xml").toFile().toPath()); //$NON-NLS-1$
		assertTrue(part.contains("<memory id=\"RAM%2\" type=\"RAM\""), part); //$NON-NLS-1$

		// a folder that is not there: the chip file cannot be copied, and is not left open
		File chipFile = Utils.getInstallHome().append("bin").append("redlinkscripts.xml").toFile(); //$NON-NLS-1$ //$NON-NLS-2$
		// Copying into an export folder that does not exist throws FileNotFoundException.
		assertThrows(FileNotFoundException.class, () -> new StubUtilities(tc)
				.configureFlashAndMemory(home.append("absent"), "stub", new NullProgressMonitor())); //$NON-NLS-1$ //$NON-NLS-2$
		Path source = chipFile.toPath().toRealPath();
		// On Linux each entry of /proc/self/fd is a link to a file this process holds open; none
		// may point at the chip file after the failed copy.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) { //$NON-NLS-1$
			assertFalse(fds.anyMatch(fd -> source.equals(link(fd))));
		}
	}

	/** Where this link points, or null */
	private static Path link(Path link) {
		// Entries that are not readable links, or that vanish while being listed, give null and so
		// never match.
		try {
			return Files.readSymbolicLink(link);
		} catch (Exception e) {
			return null;
		}
	}
}

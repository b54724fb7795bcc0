package com.fenvavio.debugcommon.utils;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.debugconfig.DbgCfgManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.Preferences;

/**
 * Test fixture: a C project with MCU settings (LPC 1768, Cortex-M3), a launch configuration on it
 * (attributes in a map, saved working copies write back into it) holding a debug configuration
 * XML, and a watcher that answers the dialog with a given title.
 */
public class LaunchFixture {

	public static IProject project(String name, String... moreSettings) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		Preferences cdt = new ProjectScope(project).getNode(CoreModel.NODE);
		cdt.put("configurations", "Debug"); //$NON-NLS-1$ //$NON-NLS-2$
		cdt.flush();
		Preferences node = new ProjectScope(project).getNode(TargetConfig.NODE);
		node.clear();
		String[] settings = { "vendor", "NXP", "chip", "LPC 1768", "processor", "Cortex-M3", //$NON-NLS-1$
				"memory", "Flash:Flash:0x0:0x80000:LPC175x.cfx;Ram:RAM:0x10000000:0x8000" }; //$NON-NLS-1$
		for (String[] s : new String[][] { settings, moreSettings }) {
			for (int i = 0; i < s.length; i += 2) {
				node.put(s[i], s[i + 1]);
			}
		}
		node.flush();
		return project;
	}

	/** The generic debug configuration's XML, each pair of strings replaced in turn */
	public static String genericXml(String... replacements) throws Exception {
		String xml;
		project("mcu"); //$NON-NLS-1$
		try (InputStream in = DbgCfgManager.getDefault().getDebugConfigURL(TargetConfig.findTargetConfig("mcu"), "Generic").openStream()) { //$NON-NLS-1$ //$NON-NLS-2$
			xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		for (int i = 0; i < replacements.length; i += 2) {
			if (!xml.contains(replacements[i])) {
				throw new IllegalArgumentException(replacements[i]);
			}
			xml = xml.replace(replacements[i], replacements[i + 1]);
		}
		return xml;
	}

	/** A launch configuration of the project "mcu" holding the XML; its attributes are in attrs */
	public static ILaunchConfiguration config(Map<String, Object> attrs, String xml) throws Exception {
		project("mcu"); //$NON-NLS-1$
		attrs.put("org.eclipse.cdt.launch.PROJECT_ATTR", "mcu"); //$NON-NLS-1$ //$NON-NLS-2$
		attrs.put("com.fenvavio.ctrlcenter.targetconfig", xml); //$NON-NLS-1$
		Object[] self = new Object[1];
		self[0] = Proxy.newProxyInstance(ILaunchConfigurationWorkingCopy.class.getClassLoader(),
				new Class<?>[] { ILaunchConfigurationWorkingCopy.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getAttribute": //$NON-NLS-1$
						return attrs.containsKey(args[0]) ? attrs.get(args[0]) : args[1];
					case "setAttribute": //$NON-NLS-1$
						attrs.put((String) args[0], args[1]);
						return null;
					case "hasAttribute": //$NON-NLS-1$
						return attrs.containsKey(args[0]);
					case "getName": //$NON-NLS-1$
						return "mcu Debug"; //$NON-NLS-1$
					case "getWorkingCopy": //$NON-NLS-1$
					case "doSave": //$NON-NLS-1$
					case "getOriginal": //$NON-NLS-1$
						return self[0];
					case "equals": //$NON-NLS-1$
						return proxy == args[0];
					case "hashCode": //$NON-NLS-1$
						return System.identityHashCode(proxy);
					default:
						return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				});
		return (ILaunchConfiguration) self[0];
	}

	public static Map<String, Object> attrs() {
		return new HashMap<String, Object>();
	}

	/**
	 * Watches for a visible shell with this title; when it shows, runs the answer on it (on the UI
	 * thread) and stops.
	 * @return The watching thread (join it after the call that opens the dialog)
	 */
	public static Thread answer(String title, java.util.function.Consumer<Shell> answer) {
		return answer(shell -> title.equals(shell.getText()), answer);
	}

	/**
	 * Watches for a visible shell that the test accepts; when it shows, runs the answer on it (on
	 * the UI thread) and stops.
	 * @return The watching thread (join it after the call that opens the dialog)
	 */
	public static Thread answer(java.util.function.Predicate<Shell> which, java.util.function.Consumer<Shell> answer) {
		Display display = PlatformUI.getWorkbench().getDisplay();
		Thread t = new Thread(() -> {
			boolean[] done = { false };
			for (int i = 0; i < 600 && !done[0]; i++) {
				display.syncExec(() -> {
					for (Shell shell : display.getShells()) {
						if (!shell.isDisposed() && shell.isVisible() && which.test(shell)) {
							answer.accept(shell);
							done[0] = true;
							return;
						}
					}
				});
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "dialog answer"); //$NON-NLS-1$
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** The first control under this one (itself included) that the test accepts, or null */
	public static Control find(Control control, java.util.function.Predicate<Control> which) {
		if (which.test(control)) {
			return control;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				Control found = find(child, which);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The first button of the shell whose text starts with the prefix, or null */
	public static Button button(Control control, String prefix) {
		return (Button) find(control, c -> c instanceof Button && ((Button) c).getText().replace("&", "").startsWith(prefix)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Selects the button and fires its selection, as a click does */
	public static void click(Button button) {
		button.setSelection(true);
		button.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
	}

	/** One command (none: only the reply) of another session (a debug stub) */
	public static String talk(Socket s, String cmd) throws Exception {
		if (cmd != null) {
			OutputStream out = s.getOutputStream();
			out.write((cmd + "\n").getBytes(StandardCharsets.US_ASCII)); //$NON-NLS-1$
		}
		InputStream in = s.getInputStream();
		StringBuilder sb = new StringBuilder();
		while (!sb.toString().endsWith("redlink>")) { //$NON-NLS-1$
			sb.append((char) in.read());
		}
		return sb.toString();
	}

	public static Socket session() throws Exception {
		int port = Integer.parseInt(Activator.getDefault().getPreferenceStore().getString("redlink_server_port").split(",")[0].trim()); //$NON-NLS-1$ //$NON-NLS-2$
		Socket s = new Socket("localhost", port); //$NON-NLS-1$
		talk(s, null); // the greeting
		return s;
	}
}

package com.fenvavio.debugcommon.test;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.apiguardian.api.API;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;
import org.junit.platform.commons.util.ReflectionUtils;
import org.opentest4j.AssertionFailedError;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Runs tests inside the assembled Eclipse IDE ({@code target/ide}, made by {@code ide/assemble.sh}).
 * The first test that uses it starts the IDE in this JVM, once: the bundles of
 * {@code target/ide/configuration/config.ini}, with {@code target/classes} as the plug-in,
 * {@code target/test-classes} as its fragment and the JUnit jars of the class path as bundles.
 * Each test method (also parameterized ones, and {@code @BeforeEach}/{@code @AfterEach}) then runs
 * on a new instance, per test, of the test class as loaded through the plug-in bundle, on the test
 * thread: UI work goes through {@code Display.syncExec}, where a failed assertion fails the test.
 * Static {@code @BeforeAll}/{@code @AfterAll} methods run outside the IDE. The IDE's output goes to {@code target/ide-test/console.log}.
 */
public class IdeExtension implements InvocationInterceptor {
	private static final String PLUGIN = "com.fenvavio.debugcommon";
	private static final long START_TIMEOUT_MS = 300_000;
	/** A test running longer than this has its threads' stacks printed to the build's output */
	private static final long TEST_REPORT_MS = 180_000;
	private static final PrintStream REPORT = System.err;
	private static Bundle plugin;
	/** The assertions that failed on the UI thread during the running test */
	private static final List<Error> UI_FAILURES = new CopyOnWriteArrayList<>();

	/** Starts the IDE on the first call; returns the plug-in bundle once the workbench runs. */
	public static synchronized Bundle plugin() throws Exception {
		if (plugin == null) {
			plugin = start();
		}
		return plugin;
	}

	private static Bundle start() throws Exception {
		Path target = Paths.get("target").toAbsolutePath();
		Path run = target.resolve("ide-test");
		Files.createDirectories(run);
		PrintStream log = new PrintStream(new FileOutputStream(run.resolve("console.log").toFile()), true);
		System.setOut(log);
		System.setErr(log);

		Properties config = new Properties();
		try (Reader in = Files.newBufferedReader(target.resolve("ide/configuration/config.ini"))) {
			config.load(in);
		}
		StringBuilder bundles = new StringBuilder(config.getProperty("osgi.bundles"));
		bundles.append(",reference:").append(target.resolve("test-classes").toUri());
		for (Class<?> c : List.of(Assertions.class, ReflectionUtils.class, AssertionFailedError.class, API.class)) {
			bundles.append(",reference:").append(c.getProtectionDomain().getCodeSource().getLocation());
		}
		Map<String, String> props = new HashMap<>();
		config.forEach((k, v) -> props.put((String) k, (String) v));
		props.put("osgi.bundles", bundles.toString());
		props.put("osgi.configuration.area", run.resolve("configuration").toUri().toString());
		props.put("osgi.instance.area", run.resolve("workspace").toUri().toString());
		props.put("osgi.clean", "true");
		props.put("eclipse.consoleLog", "true");
		EclipseStarter.setInitialProperties(props);

		Thread ide = new Thread(() -> {
			try {
				EclipseStarter.run(new String[0], null);
			} catch (Throwable e) {
				e.printStackTrace(log);
			}
		}, "IDE");
		ide.setDaemon(true);
		ide.start();

		long deadline = System.currentTimeMillis() + START_TIMEOUT_MS;
		while (!workbenchRunning()) {
			if (!ide.isAlive() || System.currentTimeMillis() > deadline) {
				throw new IllegalStateException("The IDE did not start; see " + run.resolve("console.log"));
			}
			Thread.sleep(250);
		}
		BundleContext context = EclipseStarter.getSystemBundleContext();
		Bundle host = find(context, PLUGIN);
		if (host.getState() == Bundle.INSTALLED) {
			host.start(); // not resolved: throws the resolver's reason
		}
		if (find(context, PLUGIN + ".tests").getState() == Bundle.INSTALLED) {
			throw new IllegalStateException("The test fragment did not resolve; see " + run.resolve("console.log"));
		}
		keepUiFailures(host);
		return host;
	}

	/**
	 * The workbench only logs what a Display.syncExec runnable throws: an assertion that fails
	 * there is also kept, and fails the test.
	 */
	@SuppressWarnings("unchecked")
	private static void keepUiFailures(Bundle host) throws Exception {
		Class<?> displayClass = host.loadClass("org.eclipse.swt.widgets.Display");
		Object display = displayClass.getMethod("getDefault").invoke(null);
		Method getHandler = displayClass.getMethod("getErrorHandler");
		Method setHandler = displayClass.getMethod("setErrorHandler", Consumer.class);
		displayClass.getMethod("syncExec", Runnable.class).invoke(display, (Runnable) () -> {
			try {
				Consumer<Error> workbench = (Consumer<Error>) getHandler.invoke(display);
				setHandler.invoke(display, (Consumer<Error>) error -> {
					if (error instanceof AssertionError) {
						UI_FAILURES.add(error);
					}
					workbench.accept(error);
				});
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	private static boolean workbenchRunning() throws Exception {
		BundleContext context = EclipseStarter.getSystemBundleContext();
		Bundle ui = context == null ? null : find(context, "org.eclipse.ui.workbench");
		if (ui == null || ui.getState() != Bundle.ACTIVE) {
			return false;
		}
		Class<?> platformUI = ui.loadClass("org.eclipse.ui.PlatformUI");
		if (!(Boolean) platformUI.getMethod("isWorkbenchRunning").invoke(null)) {
			return false;
		}
		Object workbench = platformUI.getMethod("getWorkbench").invoke(null);
		if ((Boolean) workbench.getClass().getMethod("isStarting").invoke(workbench)) {
			return false;
		}
		// The job manager stays suspended a while after start-up; a join would return at once
		Object jobs = ui.loadClass("org.eclipse.core.runtime.jobs.Job").getMethod("getJobManager").invoke(null);
		return !(Boolean) jobs.getClass().getMethod("isSuspended").invoke(jobs);
	}

	private static Bundle find(BundleContext context, String name) {
		for (Bundle b : context.getBundles()) {
			if (name.equals(b.getSymbolicName())) {
				return b;
			}
		}
		return null;
	}

	@Override
	public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> call,
			ExtensionContext context) throws Throwable {
		runInIde(invocation, call, context);
	}

	@Override
	public void interceptTestTemplateMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> call,
			ExtensionContext context) throws Throwable {
		runInIde(invocation, call, context);
	}

	@Override
	public void interceptBeforeEachMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> call,
			ExtensionContext context) throws Throwable {
		runInIde(invocation, call, context);
	}

	@Override
	public void interceptAfterEachMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> call,
			ExtensionContext context) throws Throwable {
		runInIde(invocation, call, context);
	}

	/** Calls the same method on one instance per test of the class as loaded through the plug-in. */
	private static void runInIde(Invocation<Void> invocation, ReflectiveInvocationContext<Method> call,
			ExtensionContext context) throws Throwable {
		invocation.skip();
		Bundle bundle = plugin();
		ExtensionContext.Store store = context.getStore(ExtensionContext.Namespace.create(IdeExtension.class));
		Object instance = store.get("instance");
		if (instance == null) {
			Constructor<?> constructor = bundle.loadClass(call.getTargetClass().getName()).getDeclaredConstructor();
			constructor.setAccessible(true);
			instance = constructor.newInstance();
			store.put("instance", instance);
		}
		Method method = call.getExecutable();
		Class<?>[] types = method.getParameterTypes();
		for (int i = 0; i < types.length; i++) {
			if (!types[i].isPrimitive() && types[i].getClassLoader() != null) {
				types[i] = bundle.loadClass(types[i].getName());
			}
		}
		Method inside = bundle.loadClass(method.getDeclaringClass().getName()).getDeclaredMethod(method.getName(), types);
		inside.setAccessible(true);
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(TEST_REPORT_MS);
			} catch (InterruptedException e) {
				return;
			}
			REPORT.println(method + " still runs after " + TEST_REPORT_MS + " ms; its threads:");
			Thread.getAllStackTraces().forEach((thread, stack) -> {
				REPORT.println(thread);
				for (StackTraceElement frame : stack) {
					REPORT.println("\tat " + frame);
				}
			});
		}, "test watchdog");
		watchdog.setDaemon(true);
		watchdog.start();
		UI_FAILURES.clear();
		try {
			inside.invoke(instance, call.getArguments().toArray());
		} catch (InvocationTargetException e) {
			throw e.getCause();
		} finally {
			watchdog.interrupt();
		}
		if (!UI_FAILURES.isEmpty()) {
			throw UI_FAILURES.get(0);
		}
	}
}

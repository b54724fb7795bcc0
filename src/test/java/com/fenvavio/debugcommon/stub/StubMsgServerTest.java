/*
 * Runs StubMsgServer's main in a child JVM on a classpath built from the locations of the server
 * class and three platform classes. Its stderr is merged into stdout, and a daemon thread queues
 * every output line. The test reads a "-msg-port=" line to learn where to connect and sends text.
 * It expects each received line to come back after the trace prefix, and a new port line to appear
 * before the next client is served.
 */
package com.fenvavio.debugcommon.stub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/**
 * Runs the message server program as the README starts it: a separate JVM with the plug-in's
 * classes and the three platform jars it needs, and no platform running.
 */
class StubMsgServerTest {
	/**
	 * The prefix that precedes each received line in the server's debug trace.
	 */
	private static final String TRACE = "com.fenvavio.utils/debug/com.fenvavio.debugcommon.stub: "; //$NON-NLS-1$

	private static String jarOf(Class<?> c) throws Exception {
		// The jar or class folder the class was loaded from.
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	@Test
	void programPrintsItsPortTracesEachLineAndServesTheNextClient() throws Exception {
		String cp = String.join(File.pathSeparator, jarOf(StubMsgServer.class), jarOf(ListenerList.class), jarOf(Platform.class), jarOf(Bundle.class));
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java"; //$NON-NLS-1$ //$NON-NLS-2$
		// stderr is merged so trace lines reach the same queue as the port lines.
		Process p = new ProcessBuilder(java, "-cp", cp, StubMsgServer.class.getName()).redirectErrorStream(true).start(); //$NON-NLS-1$
		BlockingQueue<String> out = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try {
				// Closing the stream after destroy can surface as UncheckedIOException from
				// lines().
				new BufferedReader(new InputStreamReader(p.getInputStream())).lines().forEach(out::add);
			} catch (UncheckedIOException e) {
				// the program was stopped
			}
		});
		reader.setDaemon(true);
		reader.start();
		try {
			// Three separators in one send: CRLF, a literal backslash followed by n (the Java text
			// "\\n"), and LF. Each ends one line, giving one, two and three.
			send(nextPort(out), "one\r\ntwo\\nthree\n"); //$NON-NLS-1$
			assertEquals("one", nextTrace(out)); //$NON-NLS-1$
			assertEquals("two", nextTrace(out)); //$NON-NLS-1$
			assertEquals("three", nextTrace(out)); //$NON-NLS-1$
			// A second port line must appear before the server takes the next client.
			send(nextPort(out), "four\n"); //$NON-NLS-1$
			assertEquals("four", nextTrace(out)); //$NON-NLS-1$
		} finally {
			p.destroy();
		}
	}

	private static void send(int port, String text) throws Exception {
		try (Socket s = new Socket("localhost", port); OutputStream os = s.getOutputStream()) { //$NON-NLS-1$
			os.write(text.getBytes(StandardCharsets.US_ASCII));
		}
	}

	private static String next(BlockingQueue<String> out, String prefix) throws InterruptedException {
		// Waits up to 20 seconds for each line and skips lines without the prefix. Returns null on
		// timeout, which makes nextPort's assertNotNull fail.
		for (String line; (line = out.poll(20, TimeUnit.SECONDS)) != null;) {
			if (line.startsWith(prefix)) {
				return line.substring(prefix.length());
			}
		}
		return null;
	}

	private static int nextPort(BlockingQueue<String> out) throws InterruptedException {
		String port = next(out, "-msg-port="); //$NON-NLS-1$
		assertNotNull(port);
		return Integer.parseInt(port);
	}

	private static String nextTrace(BlockingQueue<String> out) throws InterruptedException {
		return next(out, TRACE);
	}
}

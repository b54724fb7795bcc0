/*
 * Checks StubManager's message server against a real socket: a stub connecting to the message port
 * sends a line, the line must reach a listener that was added, and after cancelLaunch a new
 * StubManager for the same launch must get the same port. The port comes from the plug-in
 * preference, which the test sets and later restores to its default.
 */
package com.fenvavio.debugcommon.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.dbgprefs.IDbgPrefsConstants;
import com.fenvavio.debugcommon.test.IdeExtension;

@ExtendWith(IdeExtension.class)
class StubManagerTest {

	@Test
	void launchMessagesReachTheListenersAndTheNextLaunchGetsTheSamePort() throws Exception {
		int msgPort;
		// Binding port 0 picks a free port; closing it right away leaves it free for StubManager
		// to bind.
		try (ServerSocket free = new ServerSocket(0)) {
			msgPort = free.getLocalPort();
		}
		// the configured base port; the message server listens one below it
		Activator.getDefault().getPreferenceStore().setValue(IDbgPrefsConstants.P_STUB_SERVER_PORT, msgPort + 1);
		// Every getAttribute returns the default value passed in, so the launch looks like an
		// unconfigured one; most other calls return null.
		ILaunchConfiguration config = (ILaunchConfiguration) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ILaunchConfiguration.class }, (proxy, method, args) -> switch (method.getName()) {
				case "getAttribute" -> args[1]; //$NON-NLS-1$
				case "hashCode" -> 0; //$NON-NLS-1$
				case "equals" -> proxy == args[0]; //$NON-NLS-1$
				default -> null;
				});
		Launch launch = new Launch(config, ILaunchManager.DEBUG_MODE, null);
		try {
			StubManager first = new StubManager(launch, false);
			assertEquals(msgPort, first.getMsgPort());
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			// The listener appends what arrives under the lock and wakes the waiting test thread.
			first.getStubMsgServer().addListener((buffer, length) -> {
				synchronized (received) {
					received.write(buffer, 0, length);
					received.notifyAll();
				}
			});
			try (Socket stub = new Socket("localhost", msgPort)) { //$NON-NLS-1$
				stub.getOutputStream().write("ready\n".getBytes()); //$NON-NLS-1$
				synchronized (received) {
					// Waits until the six bytes of "ready\n" have arrived or ten seconds pass;
					// each wait of 100 ms checks the deadline again.
					for (long end = System.currentTimeMillis() + 10000; received.size() < 6 && System.currentTimeMillis() < end;) {
						received.wait(100);
					}
				}
				assertEquals("ready\n", received.toString()); //$NON-NLS-1$
				// the launch ends while the stub is still connected
				first.cancelLaunch(launch);
				StubManager next = new StubManager(launch, false);
				// The port must be free for the next manager even while the stub socket from
				// before stays open.
				assertEquals(msgPort, next.getMsgPort());
				next.cancelLaunch(launch);
			}
		} finally {
			// Restores the port preference so that later tests in the same IDE see its default.
			Activator.getDefault().getPreferenceStore().setToDefault(IDbgPrefsConstants.P_STUB_SERVER_PORT);
		}
	}
}

/*
 * Runs SwvManager's packet server against a connected peer. The first test passes true to the
 * constructor and expects replies without any socket of its own; the others connect a test socket
 * as the stub. postWhenConnected retries a terminate post every 20 ms while the error is the
 * not-connected message. The tests cover completed initialize and terminate replies, a timeout
 * taken from the preference, and a stray reply followed by one split across two writes.
 */
package com.fenvavio.debugcommon.swv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.dbgprefs.IDbgPrefsConstants;
import com.fenvavio.debugcommon.swv.packets.SwvInitializationRequest;
import com.fenvavio.debugcommon.swv.packets.SwvTerminateConnection;
import com.fenvavio.debugcommon.test.IdeExtension;

@ExtendWith(IdeExtension.class)
class SwvManagerTest {

	/** Posts a terminate packet, waiting while the server has not yet accepted its client */
	private static void postWhenConnected(SwvManager manager) throws Exception {
		// The not-connected error is matched exactly, as "postPacket:" followed by the message
		// text.
		String notConnected = "postPacket:" + Messages.getString("SwvPacketServer.0"); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0;; i++) {
			try {
				SwvPacket packet = new SwvTerminateConnection();
				packet.post(manager);
				return;
			} catch (SwvException e) {
				// Any other error, or the 100th failed retry (about two seconds), is rethrown.
				if (!notConnected.equals(e.getMessage()) || i == 100) {
					throw e;
				}
				Thread.sleep(20);
			}
		}
	}

	@Test
	void initializeAndTerminateCompleteWithTheEchoPeer() throws Exception {
		SwvManager manager = new SwvManager(new Launch(null, ILaunchManager.DEBUG_MODE, null), true);
		try {
			assertTrue(manager.getPort() > 0);
			postWhenConnected(manager);
			List<SwvPacket> replies = new ArrayList<>();
			// Registered after the first terminate, so only the initialize and terminate replies
			// are counted, giving 2.
			manager.addListener((type, packet) -> {
				if (type == ISwvPacketListener.REPLY_RECEIVED) {
					replies.add(packet);
				}
			});
			manager.initialize();
			assertTrue(manager.isInitialized());
			manager.terminate();
			assertFalse(manager.isInitialized());
			assertEquals(2, replies.size());
			assertFalse(replies.get(0).isError() || replies.get(1).isError());
		} finally {
			manager.kill();
		}
	}

	@Test
	void aReplyThatNeverComesTimesOut() throws Exception {
		// With a timeout setting of 1, the expected message carries 1000. The finally block
		// restores the default.
		Activator.getDefault().getPreferenceStore().setValue(IDbgPrefsConstants.P_SWV_PACKET_TIMEOUT, 1);
		SwvManager manager = new SwvManager(new Launch(null, ILaunchManager.DEBUG_MODE, null), false);
		// The socket connects but never answers, so the first post waits until it times out.
		try (Socket silent = new Socket("localhost", manager.getPort())) { //$NON-NLS-1$
			SwvException e = org.junit.jupiter.api.Assertions.assertThrows(SwvException.class, () -> postWhenConnected(manager));
			assertEquals(String.format(Messages.getString("SwvManager.2"), 1000), e.getMessage()); //$NON-NLS-1$
		} finally {
			manager.kill();
			Activator.getDefault().getPreferenceStore().setToDefault(IDbgPrefsConstants.P_SWV_PACKET_TIMEOUT);
		}
	}

	@Test
	void aStrayOrShortReplyIsAnsweredAtOnce() throws Exception {
		SwvManager manager = new SwvManager(new Launch(null, ILaunchManager.DEBUG_MODE, null), false);
		try (Socket stub = new Socket("localhost", manager.getPort())) { //$NON-NLS-1$
			Thread peer = new Thread(() -> {
				try {
					DataInputStream in = new DataInputStream(stub.getInputStream());
					OutputStream out = stub.getOutputStream();
					// Six bytes hold the terminate request; only five are read for initialize
					// below.
					byte[] request = new byte[6];
					in.readFully(request); // terminate: a reply of a sequence never posted, then its own
					// A reply with sequence 200, which was never posted, comes first, followed by
					// the reply echoing the request's own sequence.
					out.write(new byte[] { 0x0f, (byte) 200, 0, 0, 0, 0x0f, request[1], 0, 0, 0 });
					in.readFully(request, 0, 5); // initialize: a 4-byte payload, split across two writes
					// The reply's header goes out first and its four-byte payload 200 ms later.
					// The manager must join both parts into one reply.
					out.write(new byte[] { 0x01, request[1], 0 });
					out.flush();
					Thread.sleep(200);
					out.write(new byte[] { 4, 0, '1', '2', '3', '4' });
				} catch (Exception e) {
					// the test fails on the missing reply
				}
			});
			peer.start();
			postWhenConnected(manager);
			// The split initialize reply is read as a failure with status 0 and result 1.
			SwvException e = assertThrows(SwvException.class, () -> ((SwvPacket) new SwvInitializationRequest()).post(manager));
			assertEquals("SWV command 0x01 failed: status 0, result 1", e.getMessage()); //$NON-NLS-1$
		} finally {
			manager.kill();
		}
	}
}

/*
 * Connects to a local TCP port and echoes every received byte back on a background thread. The
 * constructor opens the socket, and a failed connect is only reported. run() then starts the echo
 * loop once, and the loop ends when the peer closes the stream; any exit closes the socket.
 */
package com.fenvavio.debugcommon.swv.test;

import com.fenvavio.debugcommon.Activator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SwvClientTest {

	private static final int iMAX_BUFFER = 1024;
	Socket socket = null;
	private Thread clientThread;

	public SwvClientTest(int port) {
		try {
			socket = new Socket("localhost", port);
		} catch (IOException e) {
			Activator.getDefault().reportException(e);
		}
		Activator.getDefault().trace("SwvClientTest listening on port=" + port);
	}

	public void run() {

		// This guard makes repeated run() calls start at most one thread, and none without a socket.
		if (null == clientThread && socket != null) {
			clientThread = new Thread(new Runnable() {
				@Override
				public void run() {
					runTest();
				}
			}, Activator.getDefault().getPluginID() + ".client");
			// The thread is a daemon, so the echo loop does not keep the JVM alive.
			clientThread.setDaemon(true);
			clientThread.setPriority(Thread.MIN_PRIORITY);
			clientThread.start();
		}
	}

	private void runTest() {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();

			while (true) {
				byte[] buffer = new byte[iMAX_BUFFER];

				int bytes = in.read(buffer);
				Activator.getDefault().trace("SwvClientTest: reead length=" + bytes);
				// read returns -1 at end of stream; the loop stops on that instead of writing.
				if (bytes > 0) {
					out.write(buffer, 0, bytes);
				} else {
					Activator.getDefault().trace("End detected - length = " + bytes);
					break;
				}
			}
		} catch (IOException e) {
			Activator.getDefault().reportException(e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}

/*
 * Writes a probe table to a temporary file and starts stubs/bin/redlinkserv on a free telnet port.
 * It sends commands over a socket and passes the lines of the last reply to
 * RedlinkProbeStatus.parse. The tests check the parsed indices, fields, open state and reference
 * counts.
 */
package com.fenvavio.debugcommon.emulator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The probe blocks of the server's ProbeStatus reply, parsed as the client parses them.
 */
class RedlinkProbeStatusTest {

	@TempDir
	Path dir;

	/** Runs the commands on a stand-in server over this probe table; returns the last reply's lines */
	private String[] lastReply(String table, String... commands) throws Exception {
		// The server finds this table through the REDLINKSERV_PROBES environment variable set
		// below.
		Path probes = dir.resolve("probes");
		Files.writeString(probes, table);
		int port;
		// Binding port 0 makes the OS pick a free port, and closing the socket frees that port for
		// the server to bind.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ProcessBuilder pb = new ProcessBuilder("stubs/bin/redlinkserv", "-telnetport=" + port).redirectErrorStream(true);
		pb.environment().put("REDLINKSERV_PROBES", probes.toString());
		Process server = pb.start();
		try {
			// Blocks until the server writes its first byte, so the socket connects only once it
			// is listening.
			server.getInputStream().read(); // its start line: listening
			try (Socket socket = new Socket("localhost", port)) {
				InputStreamReader in = new InputStreamReader(socket.getInputStream());
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
				// Consumes the greeting up to the first prompt, so each later read returns exactly
				// the reply to the command just sent.
				String reply = read(in);
				for (String command : commands) {
					out.println(command);
					reply = read(in);
				}
				out.println("quit");
				// Splits on LF, CRLF or a literal backslash-n pair, so every one of these forms
				// yields separate lines.
				return reply.split("\n|\r\n|(\\\\n)");
			}
		} finally {
			// Runs even when connecting or reading fails, so no server process outlives the test.
			server.destroy();
		}
	}

	private static String read(InputStreamReader in) throws Exception {
		StringBuilder sb = new StringBuilder();
		while (!sb.toString().endsWith("redlink>")) {
			sb.append((char) in.read());
		}
		// The result excludes the trailing prompt, leaving only the reply text.
		return sb.substring(0, sb.length() - "redlink>".length());
	}

	@Test
	void twoProbesGiveTwoStatusesWithTheirFields() throws Exception {
		String table = "[probe]\nDescription = LPC-LINK2 CMSIS-DAP V5.361\nSerial Number = A1\nVID:PID = 1FC9:0090\n"
				+ "Probe Type = CMSIS-DAP\nHasJTAG = true\n[probe]\nDescription = Link\nSerial Number = B2\nProbe Type = REDLINK\n";
		// Only the ProbeStatus reply is parsed. Opening probe 2 beforehand is why status[1] is
		// open and status[0] is not.
		RedlinkProbeStatus[] status = RedlinkProbeStatus.parse(lastReply(table, "ProbeList", "ProbeOpenByIndex 2 null", "ProbeStatus"));

		assertEquals(2, status.length);
		assertEquals(1, status[0].getIndex());
		assertEquals("LPC-LINK2 CMSIS-DAP V5.361", status[0].getDescription());
		assertEquals("A1", status[0].getSerialNumber());
		// The table gives VID:PID as 1FC9:0090, and only the part before the colon is expected as
		// the VID.
		assertEquals("1FC9", status[0].getVid());
		assertTrue(status[0].isCMSIS_DAP());
		assertTrue(status[0].hasJTAG());
		assertFalse(status[0].isOpen());
		assertEquals(2, status[1].getIndex());
		assertEquals("REDLINK", status[1].getProbeType());
		assertTrue(status[1].isOpen());
		assertEquals(0, status[1].getProbeRefCount());
		assertEquals(0, status[1].getCoreRefCount());
	}

	@Test
	void noProbesGiveNoStatus() throws Exception {
		// An empty table gives a reply with no probe blocks, so parse returns an empty array.
		assertEquals(0, RedlinkProbeStatus.parse(lastReply("", "ProbeStatus")).length);
	}
}

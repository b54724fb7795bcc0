/*
 * Drives a local redlinkserv process through a line-based text socket and runs probe, wire and
 * core commands on it. getRedlinkServer hands out one shared client. Its constructor starts the
 * server process if none is running, connects to the first configured port that answers, and
 * registers workbench and launch listeners. Every command goes through sendReceive: send writes
 * one line, reopening the server if needed, and receive reads up to the "redlink>" prompt, echoes
 * the reply to the console and throws on server-reported failures. The shutdown paths close the
 * socket streams, may destroy the process and clear the shared instance, so the next
 * getRedlinkServer builds a fresh client.
 */
package com.fenvavio.debugcommon.emulator.client;

import com.fenvavio.config.database.ChipVendor;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.TargetConfigDatabase;
import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.emulator.pref.RedlinkPrefPage;
import com.fenvavio.debugcommon.utils.ConnectionDetails;
import com.fenvavio.utils.general.ProcessUtils;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchesListener2;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;

public class RedlinkServerClient implements RedlinkServerConsole.IRedlinkServerConsoleCallback, ILaunchesListener2 {
	/*
	 * Time interval (ms) after server start during which probe info cannot be obtained
	 */
	private static final int PROBE_STATUS_DELAY = 500;
	private static final String WRITE_FAILED = "Write failed: %s";
	private static final String CANNOT_READ_FROM_SERVER_NOT_OPEN = "Cannot read from server: not open";
	private static final String CANNOT_WRITE_TO_SERVER_NOT_OPEN = "Cannot write to server: not open";
	private static final String JTAG = "JTAG";
	private static final String STARTED_SERVER = "[Started server]";
	private static final String CONNECTED_ON_PORT = "[Connected on port %d]";
	private static final String STATUS_FAIL = "Status fail";
	private static final String ERROR_REPORTED_BY_SERVER_S = "Error reported by server (%s):\n%s";
	private static final String ERROR_READING_FROM_SERVER_S = "Error reading from server (%s):\n%s";
	/**
	 * The command templates are filled with String.format, mostly with the probe index. For
	 * example, index 0 and 4000000 Hz give "WireSetSpeed 0 4000000".
	 */
	private static final String REDLINK_CMD_WIRESWDCONNECT_FORMAT = "WireSwdConnect %d";
	private static final String REDLINK_CMD_WIRESETSPEED_FORMAT = "WireSetSpeed %d %d";
	private static final String REDLINK_CMD_WIREGETSPEED_FORMAT = "WireGetSpeed %d";
	private static final String REDLINK_CMD_WIREJTAGCONNECT_FORMAT = "WireJtagConnect %d";
	private static final String REDLINK_CMD_CORECONFIG_FORMAT = "CoreConfig %d";
	/**
	 * Takes the index and the quoted properties file. A null file is formatted by %s as the text
	 * "null".
	 */
	private static final String REDLINK_CMD_PROBEOPENBYINDEX_FORMAT = "ProbeOpenByIndex %s %s";
	private static final String REDLINK_CMD_PROBELIST = "ProbeList";
	private static final String REDLINK_CMD_EXIT = "quit";
	private static final String REDLINK_CMD_CORELIST_FORMAT = "CoreList %d";
	private static final String REDLINK_CMD_PROBESTATUS = "ProbeStatus";
	private static final String REDLINK_SERVER_HOST = "localhost";
	private static final String REDLINK_CMD_PROBEISOPEN_FORMAT = "ProbeIsOpen %d";
	private static final String REDLINK_CMD_WIREISCONNECTED_FORMAT = "WireIsConnected %d";
	private static final String REDLINK_CMD_WIREGETPROTOCOL_FORMAT = "WireGetProtocol %d";
	private static final String REDLINK_CMD_CORESCONFIGURED_FORMAT = "CoresConfigured %d";
	private static final String REDLINK_CMD_WIREISPRESET = "WireIspReset %d";

	// Some Redlink output has escaped newlines \n. Handle this.
	private static final String sNewlinePattern = "\n|\r\n|(\\\\n)";

	/**
	 * Delay between connection attempts
	 */
	private static final int RETRY_DELAY_MS = 1000;
	/**
	 * Read timeout
	 */
	private static final int READ_TIMEOUT_MILLISECONDS = 10 * 1000; // Read request timeout
	
	/**
	 * Timeout for opening connection with RedLinkServer
	 */
	private static final int OPEN_TIMEOUT_MILLISECONDS = 10 * 1000;
	/**
	 * Bounds a single socket connect attempt. Several attempts can fit inside the 10 s
	 * OPEN_TIMEOUT_MILLISECONDS loop.
	 */
	private static final int CONNECT_TIMEOUT_MILLISECONDS = 3 * 1000;

	/**
	 * Delay after starting the RedlinkServer process before connecting to it
	 */
	private static final int STARTUP_DELAY_MILLISECONDS = 3 * 1000;
	
	/**
	 * receive stops reading as soon as the buffer ends with this text, then strips it from the
	 * reply.
	 */
	private static final String REDLINK_SERVER_PROMPT = "redlink>";

	/**
	 * The same name is used to find the executable and to count and kill running processes through
	 * ProcessUtils.
	 */
	public static final String REDLINK_SERVER_EXE = "redlinkserv" + Utils.getExeExtension();
	
	/**
	 * Searches with Utils.findInDirs and may return null, which isServerPresent checks for.
	 */
	public static File getServerExe() {
			return Utils.findInDirs(REDLINK_SERVER_EXE, true);
	}
	
	/**
	 * Returns true only when the executable was found and can be executed.
	 */
	public static boolean isServerPresent() {
		final File redlinkserver = getServerExe();
		if (redlinkserver != null && redlinkserver.canExecute()) {
			return true;
		}
		return false;
	}
	
	// e.g. "Handle = 0x174 = 374"
	private static final Pattern handlePattern = Pattern.compile("\\s*(Handle)\\s*=\\s*(0x[a-fA-F\\d]+)\\s*=\\s*(\\d+).*"); //$NON-NLS-1$

	// The server host to open the connection
	private final String fServer;
	// The opened socket
	private Socket fSocket;

	/**
	 * The reader and writer are set together once a socket connects and are nulled together in
	 * shutdownServer. A null reader makes receive fail, and a null writer makes the next send try
	 * to reopen the server.
	 */
	private InputStreamReader fReader;
	private PrintWriter fWriter;
	
	/**
	 * Created lazily by getConsole so this client can register itself as the console callback.
	 */
	private RedlinkServerConsole fConsole;

	/**
	 * Set only when this client started the process. It stays null when another redlinkserv was
	 * already running or createServerProcess returned null, so destroy and exit checks skip it.
	 */
	private Process fRedlinkServerProcess;

	/**
	 * Reset when a server process is started. It drives the delay in getProbeStatus and the
	 * console timestamps in send.
	 */
	private long fServerStartTimeNanos = System.nanoTime();

	/**
	 * Shared instance returned by getRedlinkServer. shutdownServer clears it so a stale client is
	 * not reused.
	 */
	private static RedlinkServerClient fRedlinkServerClient = null;

	/**
	 * Case-insensitive match for a ProbeStatus line such as "Probe Reference Count = 2", where
	 * group 1 captures "2".
	 */
	private static final Pattern fProbeRefCountPattern = Pattern.compile("(?i)\\s*Probe\\s+Reference\\s+Count\\s+=\\s+([0-9]+).*");

	/**
	 * Gets already running redlink server of boots a new one
	 *
	 * @return RedlinkServerClient server instance
	 * @throws Exception
	 */
	public static RedlinkServerClient getRedlinkServer() throws Exception {
		// Same as getRedlinkServer(true), so a server is booted when no client exists.
		return getRedlinkServer(true);
	}
	/**
	 * Gets already running redlink server of boots a new one
	 *
	 * @param boot boot the server if it isn't already running
	 *
	 * @return RedlinkServerClient server instance
	 * @throws Exception
	 */
	public static RedlinkServerClient getRedlinkServer(boolean boot) throws Exception {
		// boot a new server
		if (boot) {
			// A new client, and so possibly a new server process, is created only here or as a
			// replacement below. With boot false and no instance, the method returns null.
			if (fRedlinkServerClient == null) {
				fRedlinkServerClient = new RedlinkServerClient();
			}
		}

		// if there is redlink server instance then check if it is still runs
		RedlinkServerClient client = fRedlinkServerClient;
		if (client != null) {
			// A client that no longer answers is disposed and replaced even when boot is false.
			// dispose clears the static field before the new client is assigned; a failed connect
			// job may have cleared it already, hence the local copy.
			if (!client.isRunning()) {
				client.dispose();
				fRedlinkServerClient = new RedlinkServerClient();
			}
		}

		return fRedlinkServerClient;
	}

	private IWorkbenchListener fWorkbenchListener = null;

	/**
	 * Contstructor
	 *
	 * @throws Exception
	 */
	private RedlinkServerClient() throws Exception {
		// Always connects to the local host.
		this(REDLINK_SERVER_HOST);
	}

	/**
	 * openServer runs before addListeners, so a failing start leaves no listeners registered. If
	 * no port connects, openServer returns normally and the writer stays null, so the first send
	 * retries the open.
	 */
	private RedlinkServerClient(String server) throws Exception {
		// Server host
		fServer = server;

		openServer();

		// Add listeners
		addListeners();
	}

	/**
	 * Only a first reply line of "true" (any case) counts as configured. Anything else is false.
	 */
	public boolean areCoresConfigured(int index) throws Exception {
		String [] result = sendReceive(String.format(REDLINK_CMD_CORESCONFIGURED_FORMAT, index));
		return Boolean.parseBoolean(result[0]);
	}

	/**
	 * Checks the output from server and throws if it contains "RedlinkAPI", "Hardware interface transfer error"
	 * or "Wire not connected"
	 *
	 * @param reply
	 * @param errorMessage
	 * @return the original reply array
	 * @throws Exception
	 */
	private String[] checkServerReply(String[] reply, String errorMessage) throws Exception {
		// A null reply is returned unchanged; wireConnect passes null when no command was needed.
		// Otherwise the error message and every reply line are joined so a thrown exception shows
		// the full server output.
		boolean throwException = false;

		if (reply != null) {
			// Dump output
			StringBuilder sb = new StringBuilder(errorMessage);
			for (String element : reply) {
				sb.append(element);
				sb.append('\n');

				if (element.startsWith("RedlinkAPI")) { //$NON-NLS-1$
					throwException = true;
				}
				// examples:
				//	 * Hardware interface transfer error
				//	 * Wire not connected
				else if (   element.startsWith("Hardware interface transfer error")
						 || element.startsWith("Wire not connected")) { //$NON-NLS-1$
					throwException = true;
				}
			}

			if (throwException) {
				throw new Exception(sb.toString());
			}
		}

		return reply;
	}

	/**
	 * The session is deliberately left open. Callers get a one-element array holding an empty
	 * string.
	 */
	public String [] close() throws Exception {
		// Nothing to close; the session stays open
		return new String[] {""};
	}

	public void closeConnection(int index) throws Exception {
		// Nothing to close; the session stays open
	}

	/**
	 * Runs the steps in a fixed order: open the probe, optionally pull the ISP reset, then, unless
	 * a connect script is configured, connect the wire, apply the wire speed and configure the
	 * core.
	 */
	public void connect(int index, ConnectionDetails details) throws Exception {
		// Check probe is open - otherwise open
		openByIndex(index, details.getPropertiesFile());

		boolean pullResetLow = shouldPullIsp(details);

		if (pullResetLow) {
			ispReset(index); // Pull reset line low.
		}

		if (!details.hasConnectScript()) {
			// Connect wire
			wireConnect(index, details.useJtag());

			// Set wire speed and dump wire speed
			int wireSpeed = Activator.getDefault().getPreferenceStore().getInt("redlink_wirespeed");
			// A non-zero "redlink_wirespeed" preference wins. Otherwise the launch setting is
			// parsed with Integer.decode, so "0x1000" becomes 4096. An unparsable value leaves 0,
			// which skips the speed change.
			if (wireSpeed == 0) {
				String wirespeedSetting = details.getWirespeed();
				if (wirespeedSetting != null && !wirespeedSetting.isEmpty()) {
					try {
						wireSpeed = Integer.decode(wirespeedSetting);
					} catch (NumberFormatException e) {
					}
				}
			}
			// The speed is read before and after setting it so the status message shows both. For
			// example, "Wirespeed set to 4000000 (was 1000000)".
			if (wireSpeed > 0) {
				int oldSpeed = getWireSpeed(index);
				setWireSpeed(index, wireSpeed);
				int newSpeed = getWireSpeed(index);
				Reporter.statusMessage(String.format("Wirespeed set to %d (was %d)", newSpeed, oldSpeed), false);
			}

			// Configure core
			coreConfigure(index);
		}
	}

	/**
	 * Pulling reset low requires all of these: ISP reset enabled, not attach-only, the vendor
	 * package installed or vendor family "LPC", and an emulator name containing "LPC-LINK2". A
	 * CoreException from the target lookup is logged and yields false.
	 */
	private boolean shouldPullIsp(ConnectionDetails details) {
		boolean pullResetLow = details.isIspResetEnabled() && !details.isAttachOnly();
		if (pullResetLow) {
			try {
				TargetConfig tc = TargetConfigDatabase.getDefault().findTargetConfig(details.getLaunchUtils().getProjectName());

				ChipVendor chipVendor = tc.getVendorPackage();
				String vendorFamily = chipVendor.getDb().getVendorFamily(chipVendor);
				if (chipVendor.isInstalled() || "LPC".equals(vendorFamily)) {
					if (details.getLaunchUtils().getTargetDiscovery() != null) {
						String name = details.getLaunchUtils().getTargetDiscovery().getEmulatorName();
						if (name != null && name.contains("LPC-LINK2")) {
							return true;
						}
					}
				}
			} catch (CoreException e) {
				Reporter.log(e);
				return false;
			}
		}
		return false; // false to skip
	}

	/**
	 * CoreConfig is sent only when CoresConfigured reports false, so repeated connects do not
	 * reconfigure the core.
	 */
	public void coreConfigure(int index) throws Exception {
		if (!areCoresConfigured(index)) {
			checkServerReply(sendReceive(String.format(REDLINK_CMD_CORECONFIG_FORMAT, index)), String.format("Unable to configure core for probe index %d.\n", index));
		}
	}

	/**
	 * An IOException, including a read timeout rethrown by receive, returns an empty list. Other
	 * exceptions propagate.
	 */
	public String [] coreList(int index) throws Exception {

		String [] list = new String[0];
		try {
			list = sendReceive(String.format(REDLINK_CMD_CORELIST_FORMAT, index));
		} catch (IOException e) {
		} catch (Exception e) {
			throw e;
		}
		return list;
	}

	/**
	 * Returns false only when the server reports the command unsupported for the current settings.
	 * An IOException is traced and the method still returns true. Other client exceptions are
	 * rethrown.
	 */
	public boolean ispReset(int index) throws Exception {
		String [] list = new String[0];
		String cmd = String.format(REDLINK_CMD_WIREISPRESET, index);
		try {
			list = sendReceive(cmd);
		} catch (IOException e) {
			String msg = "IspReset got IOException: " + e.toString();
			Reporter.trace(Activator.getDefault().getPluginID(), msg);
		} catch (RedlinkClientException e) {
			String msg = e.getMessage();
			if (msg != null && msg.contains("RedlinkAPI: Unsupported with current settings")) { //$NON-NLS-1$
				Reporter.trace(Activator.getDefault().getPluginID(), "IspReset unsupported on this probe\n\n");
				return false;
			} else {
				throw e;
			}
		} catch (Exception e) {
			throw e;
		}

		Reporter.trace(Activator.getDefault().getPluginID(), "IspReset return: " + Arrays.toString(list) + "\n\n");
		return true;
	}

	/**
	 * Counts every process with the server executable's name, whether or not this client started
	 * it.
	 */
	private int getNumberOfServersRunning() {
		String [] pids = ProcessUtils.getPids(REDLINK_SERVER_EXE);
		return (pids.length);
	}

	/**
	 * When "redlink_god_mode" is set and a server already exists, returns null and leaves that
	 * process alone. Otherwise it kills any same-named process before starting one with the
	 * configured port list, for example "-telnetport=3025,3026".
	 */
	private Process createServerProcess() throws IOException, InterruptedException {
		Reporter.trace(Activator.getDefault().getPluginID(), "Attempting to create server process.");
		final File redlinkServer = getServerExe();
		if (isGodMode() && (getNumberOfServersRunning()>0)) {
			Reporter.trace(Activator.getDefault().getPluginID(), " There are existing " + REDLINK_SERVER_EXE + " process");
			return null;
		}
		if (ProcessUtils.killTask(REDLINK_SERVER_EXE) > 0) {
			Reporter.statusMessage(String.format("Killed %s", REDLINK_SERVER_EXE), false);
		}
		ProcessBuilder pb = new ProcessBuilder(new String[] { redlinkServer.getAbsolutePath(),
				String.format("-telnetport=%s", getRedlinkServerPort()) });
		// Merges stderr into the process input stream, so flushStream can capture startup errors
		// from one stream.
		pb.redirectErrorStream(true);
		Process server = pb.start();

		// wait for connect to be valid.
		Thread.sleep(STARTUP_DELAY_MILLISECONDS);
		Reporter.statusMessage("Started " + redlinkServer.getName(), false);
		return server;
	}

	/**
	 * Read on each call, so a preference change applies to the next shutdown or start.
	 */
	private boolean isGodMode() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		return store.getBoolean("redlink_god_mode");
	}

	/**
	 * Exceptions from shutdown are only logged, so disposing never throws.
	 */
	public void dispose() {
		try {
			shutdownServer();
		} catch (Exception e) {
			Activator.getDefault().log(e);
		}
	}

	/**
	 * If redlink server is running check it reference count and if it's 0 then shutdown the server
	 */
	public void possiblyExitAndShutdownServer() {
		// Quits only when the count is exactly 0. A result of -1 (not running, no reply or
		// failure) leaves the server alone.
		if (getProbeRefCount() == 0) {
			exitAndShutdownServer();
		}
	}

	/**
	 * Sends exit command to redlink server if it is running and process is running then destroys the process
	 */
	@Override
	public void exitAndShutdownServer() {
		// Runs only when the "redlink_server_shutdown" preference is true. "quit" is sent with
		// startServer false, so a closed connection cannot spawn a new server just to quit it. A
		// failed send is ignored and local shutdown still happens.
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// send exit command to redlink server process if it is running
		boolean doShutdown = store.getBoolean("redlink_server_shutdown");
		if (doShutdown) {
			try {
				send(REDLINK_CMD_EXIT, true, false /* don't start the server */);
			} catch (Exception e) {
			}
			shutdownServer();
		}

	}

	/**
	 * Lazy intialise the console output
	 *
	 * @return the console
	 */
	protected RedlinkServerConsole getConsole() {
		// The first call binds this client as the console callback. Later calls return the same
		// console.
		if (fConsole == null) {
			fConsole = RedlinkServerConsole.getDefault();
			fConsole.setCallback(this);
		}
		return fConsole;
	}

	/**
	 * Gets the redlink server reference count this tells how many sessions currently open. Ref count better be 0 or 1 in GDB Debug Configuration
	 *
	 * @return reference count where 0 - means there is no session started 1 - means one session started more - means something else is happening.
	 *         -1 if the server is not running, gives no reply or fails.
	 */
	private synchronized int getProbeRefCount() {
		// If no line matches the reference-count pattern, the error is logged and 0 is returned.
		// That 0 lets possiblyExitAndShutdownServer quit the server.
		try {

			if (isRunning()) {
				String [] reply = sendReceive(REDLINK_CMD_PROBESTATUS, true, false /* don't start server */);
				if (reply != null) {
					for (String element : reply) {
						Matcher m = fProbeRefCountPattern.matcher(element);
						if (m.matches()) {
							return Integer.parseInt(m.group(1));
						}
					}
					Reporter.log(new Status(IStatus.ERROR, Activator.getDefault().getPluginID(), "Unable to parse ProbeStatus output to get probe ref count: " + Arrays.toString(reply)) );
					return 0;
				}
			}
		} catch (Exception e) {
			Reporter.log(e);
		}

		return -1;
	}

	/**
	 * Returns information about probes on the server.
	 */
	public RedlinkProbeStatus[] getProbeStatus() {
		try {
			// Elapsed milliseconds since the server start. For example, a start 200 ms ago makes
			// the thread sleep the remaining 300 ms.
			long timeSinceStarted = (System.nanoTime() - fServerStartTimeNanos) / 1000000L;
			if (timeSinceStarted < PROBE_STATUS_DELAY) {
				// ugh. Avoid reliance on arbitrary delays?
				Thread.sleep(PROBE_STATUS_DELAY - timeSinceStarted);
			}
			// Any failure is reported and turned into an empty array, so callers such as
			// getProbeStatus(int) just find nothing.
			return RedlinkProbeStatus.parse(sendReceive(REDLINK_CMD_PROBESTATUS));
		} catch (Exception e) {
			Activator.getDefault().reportException(e);
			return new RedlinkProbeStatus[0];
		}
	}

	/**
	 * Scans the available probes and returns the status of one
	 * @param index
	 * @return RedlinkProbeStatus object for the specified probe, or null if not found
	 */
	public RedlinkProbeStatus getProbeStatus(int index) {
		// A linear scan by probe index. Returns null when no status has that index.
		RedlinkProbeStatus [] statuses = getProbeStatus();
		for (RedlinkProbeStatus candidate : statuses) {
			if (candidate.getIndex() == index) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Get the output reader
	 *
	 * @return reader
	 * @throws IOException
	 * @throws RedlinkServerException
	 */
	private InputStreamReader getReader() throws InterruptedException, IOException, RedlinkServerException {
		// Never reopens the server. Only getWriter does that, so a send must come before a
		// receive.
		if (fReader == null) {
			throw new RedlinkServerException(CANNOT_READ_FROM_SERVER_NOT_OPEN);
		} else {
			return fReader;
		}
	}

	/**
	 * Gets the redlink server ports from preferences as list separated by comma
	 *
	 * @return Server ports.
	 * @throws IllegalStateException if no ports are configured
	 *
	 */
	private String getRedlinkServerPort() {
		// Joins the parsed ports with commas, so {3025, 3026} becomes "3025,3026". The result
		// feeds the -telnetport argument and error messages. Throws IllegalStateException when no
		// port is configured.
		String portString = Activator.getDefault().getPreferenceStore().getString("redlink_server_port");

		int[] ports = RedlinkPrefPage.extractPorts(portString);
		if (ports.length < 1)
			throw new IllegalStateException("No Server ports found");
		StringBuilder sb = new StringBuilder(Integer.toString(ports[0]));
		for (int i = 1; i < ports.length; ++i) {
			sb.append(',');
			sb.append(Integer.toString(ports[i]));
		}
		return sb.toString();
	}

	/**
	 * Returns the first reply line as the protocol name, which isJtagProtocol compares with
	 * "JTAG".
	 */
	public String getWireProtocol(int index) throws Exception {
		String[] result = sendReceive(String.format(REDLINK_CMD_WIREGETPROTOCOL_FORMAT, index));
		return result[0];
	}

	/**
	 * Gets the output stream writer
	 *
	 * @return writer to output stream to send commands
	 * @throws IOException
	 * @throws RedlinkServerException
	 */
	private PrintWriter getWriter(boolean startServer) throws InterruptedException, IOException, RedlinkServerException {
		// Reopens the server only when startServer is true. With startServer false, a missing or
		// failed writer is returned as is, possibly null, and writeln then sends nothing.
		if ((fWriter == null) || (fWriter.checkError())) {
			if (startServer) {
				openServer();
			}
		}
		if (startServer && (fWriter == null)) {
			throw new RedlinkServerException(CANNOT_WRITE_TO_SERVER_NOT_OPEN);
		} else {
			return fWriter;
		}
	}

	/**
	 * Compares case-insensitively, so "jtag" and "JTAG" both count.
	 */
	public boolean isJtagProtocol(int index) throws Exception {
		return JTAG.equalsIgnoreCase(getWireProtocol(index));
	}

	/**
	 * Checks whether probe is open
	 *
	 * @param index
	 * @return true if index is open otherwise false
	 * @throws Exception
	 */
	public boolean isProbeOpen(int index) throws Exception {
		// If the server reports "Invalid index", the probe list is refreshed and the query retried
		// once; errors from the retry propagate. Any other failure is treated as not open.
		boolean isOpen = false;
		try {
			// Placed in a try.catch because we want to handle issue if the index is invalid
			String[] result = sendReceive(String.format(REDLINK_CMD_PROBEISOPEN_FORMAT, index));
			isOpen = Boolean.parseBoolean(result[0]);
		} catch (Exception e) {
			String msg = e.getMessage();
			if (msg.contains("Invalid index")) {
				// First refresh open probe list and then try write command again
				probeList();
				String[] result = sendReceive(String.format(REDLINK_CMD_PROBEISOPEN_FORMAT, index));
				isOpen = Boolean.parseBoolean(result[0]);
			}
		}
		return isOpen;
	}
	/**
	 * @return true if the redlink server is running
	 */
	public boolean isRunning() {
		// exitValue throws IllegalThreadStateException while the process runs. If it has exited,
		// the field is cleared. When a socket exists, its open state replaces the process result,
		// so a server started elsewhere still counts as running.
		boolean running = false;
		if (fRedlinkServerProcess != null) {
			try {
				fRedlinkServerProcess.exitValue();
				fRedlinkServerProcess = null;
			} catch (IllegalThreadStateException e) {
				// If exit value couldn't be retrieved, the process is still running
				running = true;
			}
		}

		if (fSocket != null) {
			running = !fSocket.isInputShutdown() && !fSocket.isOutputShutdown();
		}

		// Check that the server still responds
		if (running) {
			try {
				// An empty command with startServer false checks that the server still answers
				// with a prompt, without starting a new server.
				sendReceive("", true, false /* don't start server */);
			} catch (Exception e) {
				// presumably the server died
				running = false;
			}
		}

		return running;
	}

	/**
	 * Checks whether wire is connected
	 *
	 * @param index
	 * @return true if wire is connected otherwise false
	 * @throws Exception
	 */
	public boolean isWireConnected(int index) throws Exception {
		// Only a first reply line of "true" (any case) counts as connected.
		String[] result = sendReceive(String.format(REDLINK_CMD_WIREISCONNECTED_FORMAT, index));
		return Boolean.parseBoolean(result[0]);
	}

	/**
	 * Shuts down redlink server unconditionally
	 */
	@Override
	public void killServer() {

		// Closes the session first. When "redlink_god_mode" is set, nothing else is done.
		shutdownServer();
		if (isGodMode()) // Avoid this in GOD mode
			return;

		if (fRedlinkServerProcess != null) {
			fRedlinkServerProcess.destroy();

			try {
				Thread.sleep(1); // HACK!!!
			} catch (InterruptedException e) {
			}

			fRedlinkServerProcess = null;
		}

		// Kills every process with the server's name, including ones this client did not start.
		ProcessUtils.killTask(REDLINK_SERVER_EXE);
	}

	/**
	 * Implmentation of ILaunchesListener2
	 *
	 * @see org.eclipse.debug.core.ILaunchesListener2#launchesAdded(org.eclipse.debug.core.ILaunch[])
	 */
	public void launchesAdded(ILaunch[] launches) {
	}

	/**
	 * Implmentation of ILaunchesListener2
	 *
	 * @see org.eclipse.debug.core.ILaunchesListener2#launchesChanged(org.eclipse.debug.core.ILaunch[])
	 */
	public void launchesChanged(ILaunch[] launches) {
	}

	/**
	 * Implmentation of ILaunchesListener2
	 *
	 * @see org.eclipse.debug.core.ILaunchesListener2#launchesRemoved(org.eclipse.debug.core.ILaunch[])
	 */
	public void launchesRemoved(ILaunch[] launches) {
	}

	/**
	 * Implmentation of ILaunchesListener2
	 * Handle termination notification
	 *
	 * @see org.eclipse.debug.core.ILaunchesListener2#launchesTerminated(org.eclipse.debug.core.ILaunch[])
	 */
	public void launchesTerminated(ILaunch[] launches) {
		// Traces each terminated launch, then quits the server only if it reports no open probe
		// sessions.
		for (ILaunch launch : launches) {
			Activator.getDefault().trace(String.format("Terminated: %s", launch.getLaunchConfiguration().getName()));
		}
		possiblyExitAndShutdownServer();
	}

	/**
	 * Checks and connects to index. Return a handle
	 */
	public String openByIndex(int index, String file) throws Exception {
		// Returns null when the probe is already open or no "Handle" line appears. Otherwise it
		// returns the decimal part of the last matching line; "Handle = 0x174 = 374" gives "374".
		String handle = null;
		if (!isProbeOpen(index)) {
			if (file != null && !file.isEmpty()) {
				// The path is wrapped in double quotes so paths with spaces reach the server as
				// one argument.
				file = "\"" + file + "\""; //$NON-NLS-1$ //$NON-NLS-2$
			}
			String[] reply = sendReceive(String.format(REDLINK_CMD_PROBEOPENBYINDEX_FORMAT, index, file));
			checkServerReply(reply, String.format("Unable to open probe index %d.\n", index));
			for (String element : reply) {
				Matcher m = handlePattern.matcher(element);
				if (m.matches()) {
					handle = m.group(3);
				}
			}
		}
		return handle;
	}

	/**
	 * Opens a connection to redlink server process
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private synchronized void openServer() throws InterruptedException, IOException {
		// Create RedLink server process
		final int serverProcesses = getNumberOfServersRunning();
		// A process is started only when no same-named process is running. In that case the start
		// time is reset for the probe-status delay and timestamps.
		if (serverProcesses == 0) {
			fRedlinkServerProcess = createServerProcess();
			fServerStartTimeNanos = System.nanoTime();
			getConsole().info(STARTED_SERVER);
		}

		boolean portOpenedOk = false;
		// Ports are tried in preference order and the loop stops at the first success. If none
		// connects, the method returns normally with the writer still null.
		int [] ports = getTelnetPorts();
		for (int port : ports) {
			portOpenedOk = tryToOpenTelnetServerOnPort(port);
			if (portOpenedOk) {
				break;
			}
		}
	}

	/**
	 * Runs the connect loop in a background system Job and waits up to OPEN_TIMEOUT_MILLISECONDS
	 * for it. Returns true only if the job finished in time without a cancel result.
	 */
	private boolean tryToOpenTelnetServerOnPort(final int port) {
		Reporter.trace(Activator.getDefault().getPluginID(), "Trying to connect to redlink server on port " + port + ".");
		Job job = new Job("Opening RedlinkServer telnet session...") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// RedlinkServer done boot up it self so oen a telnet session
				// Retry opening the telnet during Open Timeout seconds
				Reporter.log("Trying to connect to redlink server on port " + port + ".");
				long start = Calendar.getInstance().getTimeInMillis();
				// Loops until both streams are set or 10 s have passed since the job started. Each
				// failed connect closes the socket, waits RETRY_DELAY_MS and checks for cancellation
				// before retrying.
				while (fWriter == null || fReader == null) {
					long end = Calendar.getInstance().getTimeInMillis();
					if (end - start > OPEN_TIMEOUT_MILLISECONDS) {
						// Throw and allow for cleanup in the parent method.
						Reporter.log(new Status(IStatus.ERROR, Activator.getDefault().getPluginID(),
								"RedlinkServer Telnet session connection timeout expired."));
						return Status.CANCEL_STATUS;
					}
					try {
						final InetSocketAddress serverAddress = new InetSocketAddress(fServer, port);
						try {
							fSocket = new Socket();
							fSocket.setKeepAlive(true);
							fSocket.setSoTimeout(READ_TIMEOUT_MILLISECONDS);
							fSocket.connect(serverAddress, CONNECT_TIMEOUT_MILLISECONDS);
						} catch (IOException e1) {
							// Failed open socket - close and wait before trying again
							if (fSocket != null) {
								fSocket.close();
							}
							Thread.sleep(RETRY_DELAY_MS);
							if (monitor.isCanceled()) {
								return Status.CANCEL_STATUS;
							}
							continue;
						}
						// Use print writer so we can use println
						fReader = new InputStreamReader(fSocket.getInputStream());
						fWriter = new PrintWriter(fSocket.getOutputStream(), true);
						getConsole().info(String.format(CONNECTED_ON_PORT, serverAddress.getPort()));
						// Consumes the server's greeting up to the first prompt, so the next
						// command's reply starts clean.
						receive();
					} catch (Exception e1) {
						String status = null;
						if (fRedlinkServerProcess != null) {
							// After a failure past the socket connect, the server's own output is
							// captured for the error message before the session is shut down.
							status = flushStream(fRedlinkServerProcess.getInputStream(), "Error connecting to server", e1);
						}
						shutdownServer();
						String msg = String.format("%3$s.\nCannot connect to the server process: %1$s (port:%2$s)\n%4$s", REDLINK_SERVER_EXE, getRedlinkServerPort(), e1.getMessage(), status == null ? "": status);
						throw new RuntimeException(msg, e1);
					}

				}
				// Connected
				try {
					Reporter.log(new Status(IStatus.INFO, Activator
							.getDefault().getPluginID(),
							"RedlinkServer telnet session connected on port " + port + "->" + fSocket.getLocalPort() + " @ " + fSocket.getInetAddress().getHostAddress()));
				} catch (Exception e1) {
					Reporter.log(e1);
				}

				return Status.OK_STATUS;
			}
		};
		job.setUser(false);
		job.setSystem(true);
		job.schedule();

		boolean jobCompleted = false;
		try {
			// join returns false when the wait times out before the job finishes.
			jobCompleted = job.join(OPEN_TIMEOUT_MILLISECONDS, new NullProgressMonitor());
		} catch (OperationCanceledException e) {
			Reporter.log(e);
			return false;
		} catch (InterruptedException e) {
			Reporter.log(e);
			return false;
		}

		// A null result, a cancel or error status or a join timeout all count as a failed port.
		if (job.getResult() == null || !job.getResult().isOK() || !jobCompleted) {
			// Problem connecting to the server
			return false;
		}

		return true;
	}

	/**
	 * Reads whatever the stream has available, waiting a few seconds for it to become ready.
	 *
	 * This enables capturing some crash info from redlinkserver startup
	 *
	 * @param stream
	 * @param message
	 * @return the text read from the stream
	 */
	private String flushStream(InputStream stream, String message, Exception e) {
		// Polls once per second until the stream is ready. Starting the counter at 5 allows up to
		// six one-second waits. If the stream becomes ready, the lines it has ready are read (a
		// server still running never ends its output) and the stream is closed.
		StringBuilder sb = new StringBuilder();
		if (stream != null) {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

				// wait for a few seconds
				int timeout = 5;
				while (!reader.ready()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						break;
					}
					if (timeout-- <= 0) {
						break;
					}
				}

				if (reader.ready()) {
					String line = null;
					while (reader.ready() && (line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
				}

				stream.close();
			} catch (IOException e1) {
			}
		}
		return sb.toString();
	}

	/**
	 * Get the redlinkserver probe list
	 *
	 * @return
	 * @throws Exception
	 */
	public RedlinkProbeStatus [] probeList() throws Exception {
		// Sends ProbeList and parses the reply. isProbeOpen uses it to refresh the server's probe
		// indexes.
		return RedlinkProbeStatus.parse(sendReceive(REDLINK_CMD_PROBELIST));
	}

	/**
	 * Reads until prompt is found
	 *
	 * @return
	 * @throws InterruptedException
	 * @throws IOException
	 * @throws RedlinkServerException
	 * @throws RedlinkClientException
	 */
	public String [] receive() throws RedlinkServerException, RedlinkClientException, IOException, InterruptedException {
		// Reads one character at a time. The prompt is searched for only after a '>', starting at
		// the buffer length minus the 8-character prompt; a negative start is treated as 0. If the
		// stream ends before a prompt, the whole buffer is kept unstripped.
		StringBuilder sb = new StringBuilder();
		// Read until "redlink>" found
		try {
			InputStreamReader reader = getReader();

			int c;
			boolean promptFound = false;
			while ( reader != null && (c = reader.read()) != -1) {
				sb.append((char) c);

				if ((c == '>') && ((sb.indexOf(REDLINK_SERVER_PROMPT, sb.length()-REDLINK_SERVER_PROMPT.length())) > -1)) {
					promptFound = true;
					break;
				}
			}
			if (promptFound) {
				Activator.getDefault().trace(sb.toString());
				// remove the prompt from output buffer
				sb.delete(sb.length()-REDLINK_SERVER_PROMPT.length(), sb.length());
			}

		} catch (SocketTimeoutException e) {
			// A read timed out after READ_TIMEOUT_MILLISECONDS. It is shown on the console and
			// rethrown as a plain IOException, which coreList and ispReset handle separately.
			String msg = String.format(ERROR_READING_FROM_SERVER_S, REDLINK_SERVER_EXE, e.getMessage());
			getConsole().error(msg);

			// re-generate IOExcption
			throw new IOException(e.getMessage());
		}

		RedlinkClientException fail = null;
		// Now check the reply for "Status fail"
		String[] lines = sb.toString().split(sNewlinePattern);
		for (int i = 0; i < lines.length; i++) {
		    lines[i] = lines[i].trim();
			if (!lines[i].isEmpty()) {
			    if (lines[i].contains("=")) {
	            	getConsole().printValue(lines[i]);
			    } else {
			    	getConsole().println(lines[i]);
			    }

			    // Check for server errors
				if ((lines[i].contains(STATUS_FAIL)) || (lines[i].startsWith("RedlinkAPI:"))) {
					// Lines containing "Status fail" or starting with "RedlinkAPI:" are failures.
					// All lines are still echoed first, and the last failing line becomes the
					// exception message.
					fail = new RedlinkClientException(String.format(ERROR_REPORTED_BY_SERVER_S, REDLINK_SERVER_EXE, lines[i]));
				}
			}
		}

		if (fail != null) {
			throw fail;
		}

		// Returns the trimmed lines, including any empty ones in the middle.
		return lines;
	}

	/**
	 * The command is traced before sending. It is echoed to the console only if it was actually
	 * written.
	 */
	private void send(String command, boolean echo, boolean startServer) throws InterruptedException, IOException, RedlinkServerException {
		Activator.getDefault().trace(new StringBuilder("Sending")
								.append(':')
								.append(command).toString());

		boolean written = writeln(command, startServer);
		if (written && echo) {
			String timestamp = ""; //$NON-NLS-1$
			if (Activator.getDefault().getPreferenceStore().getBoolean("redlink_showTimestamps")) {
				// Seconds since server start with nine decimals. For example, 1.5 s after start
				// the echo reads "[1.500000000s] redlink> ProbeList".
				timestamp = String.format("[%3.9fs] ", (System.nanoTime() - fServerStartTimeNanos) / 1E09);
			}
			// An empty command without a timestamp, such as the isRunning check, is not echoed.
			if (!command.isEmpty() || !timestamp.isEmpty()) {
				getConsole().info(timestamp + REDLINK_SERVER_PROMPT + " " + command); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Defaults to echo on and allowing a server start.
	 */
	public String[] sendReceive(String command) throws InterruptedException, IOException, RedlinkServerException, RedlinkClientException {
		return sendReceive(command, true);
	}

	@Override
	public String[] sendReceive(String command, boolean echo) throws InterruptedException, IOException, RedlinkServerException, RedlinkClientException {
		return sendReceive(command, echo, true);
	}

	/**
	 * The reply read is whatever arrives after this command's line up to the next prompt. Commands
	 * must therefore not be interleaved between send and receive.
	 */
	public String[] sendReceive(String command, boolean echo, boolean startServer) throws InterruptedException, IOException, RedlinkServerException, RedlinkClientException {

		send(command, echo, startServer);
		return receive();
	}

	/**
	 * Show the console
	 */
	public void showConsole() {
		// Brings the Redlink console view to the front.
		ConsolePlugin.getDefault().getConsoleManager().showConsoleView(getConsole().getConsole());
	}

	/**
	 * Closes redlink server session (telnet) and destroys the server process unless in GOD mode
	 */
	private void shutdownServer() {

		// Streams are closed and nulled before the process is destroyed. The nulled writer makes
		// the next send with startServer true reopen a server.
		if (fWriter != null) {
			fWriter.close();
			fWriter = null;
		}

		try {
			if (fReader != null) {
				fReader.close();
				fReader = null;
			}

			if (fSocket != null) {
				fSocket.close();
				fSocket = null;
			}

			getConsole().info("[Closed]\n");
		} catch (IOException e) {
			getConsole().info("[Close failed]\n");
		}

		destroyServerProcess();

		// Clears the shared instance so getRedlinkServer creates a new client next time.
		fRedlinkServerClient = null;

		removeListeners();
	}

	/**
	 * Destroys redlink server process
	 */
	private void destroyServerProcess() {
		// When "redlink_god_mode" is set, the process is never destroyed. Otherwise the process is
		// destroyed only if exitValue shows it is still running, and the field is always cleared.
		if (isGodMode()) // Avoid this in GOD mode
			return;

		// Destroy process too
		if (fRedlinkServerProcess != null) {
			try {
				// throws if process is still running
				fRedlinkServerProcess.exitValue();
			} catch (IllegalThreadStateException e) {
				// Still running - kill it
				fRedlinkServerProcess.destroy();
			}
			fRedlinkServerProcess = null;
		}
	}

	/**
	 * Removes listeners
	 */
	private void removeListeners() {
		// Remove listeners
		DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(this);

		// Remove workbench listener
		if (fWorkbenchListener != null) {
			// Removed only when a listener was registered by addListeners.
			PlatformUI.getWorkbench().removeWorkbenchListener(fWorkbenchListener);
		}
	}

	/**
	 * Registers listeners
	 */
	private void addListeners() {
		// Add workbench listener to check on workbench shutdown and if for instance user
		// didn't exit, perform it automatically.
		fWorkbenchListener = new IWorkbenchListener() {
			// After the workbench shuts down, the server is killed unconditionally when
			// "redlink_kill_exit" is set and "redlink_god_mode" is not.
			public void postShutdown(IWorkbench workbench) {
				if (!isGodMode() && Activator.getDefault().getPreferenceStore().getBoolean("redlink_kill_exit")) {
					killServer();
				}
			}

			// Before shutdown, the server is quit only when no probe sessions remain. Shutdown is
			// never vetoed.
			public boolean preShutdown(IWorkbench workbench, boolean forced) {
				possiblyExitAndShutdownServer();
				return true;
			}
		};

		PlatformUI.getWorkbench().addWorkbenchListener(fWorkbenchListener);

		// Add launch listener to identify when launch terminates
		DebugPlugin.getDefault().getLaunchManager().addLaunchListener(this);
	}

	@Override
	public void start() {
		// If the server is not running, an empty command with startServer true opens it through
		// getWriter. Failures are ignored.
		if (isRunning()) { // if server is already running
			return;
		}

		try {
			sendReceive("");
		} catch (Exception e) {
		}
	}

	public void wireConnect(int index, boolean jtag) throws Exception {
		// Short-circuiting means the protocol is queried only when the wire is already connected.
		// A connect command is sent only if the wire is down or uses the other protocol; otherwise
		// reply stays null and the check passes.
		boolean requiresInit = !isWireConnected(index);
		String[] reply = null;
		if (jtag) {
			if (requiresInit || !isJtagProtocol(index)) {
				reply = sendReceive(String.format(REDLINK_CMD_WIREJTAGCONNECT_FORMAT, index));
			}
		} else {
			if (requiresInit || isJtagProtocol(index)) {
				reply = sendReceive(String.format(REDLINK_CMD_WIRESWDCONNECT_FORMAT, index));
			}
		}

		checkServerReply(reply, String.format("Unable to connect wire for probe index %d.\n", index));
	}

	/**
	 * Uses the last line starting with "Wirespeed" that splits on single whitespace into more than
	 * three fields. "Wirespeed = 4000000 Hz" gives field 2, "4000000", decoded to 4000000. Returns
	 * 0 when no line matches.
	 */
	public int getWireSpeed(int index) throws Exception {
		int speedHz = 0;
		String [] reply = sendReceive(String.format(REDLINK_CMD_WIREGETSPEED_FORMAT, index));
		checkServerReply(reply, "Unable to read wirespeed");
		for (String element : reply) {
			if (element.startsWith("Wirespeed")) {
				String [] fields = element.split("\\s");
				if (fields.length > 3) {
					speedHz = Integer.decode(fields[2]);
				}
			}
		}
		return speedHz;
	}

	public void setWireSpeed(int index, int speedHz) throws Exception {
		// Any RedlinkAPI or wire error in the reply becomes an exception naming the probe index.
		String [] reply = sendReceive(String.format(REDLINK_CMD_WIRESETSPEED_FORMAT, index, speedHz));
		checkServerReply(reply, String.format("Unable to set wire speed for probe index %d.\n", index));
	}

	/**
	 * Sends command to redlink server process.
	 *
	 * @param command to send
	 * @return true on success
	 * @throws InterruptedException
	 * @throws IOException
	 * @throws RedlinkServerException
	 */
	private boolean writeln(String command, boolean startServer) throws InterruptedException, IOException, RedlinkServerException {
		// The writer was created with autoflush, so println sends immediately. checkError then
		// reports a failed socket write, which is thrown as a server exception. false means no
		// writer was available and nothing was sent.
		boolean written = false;
		PrintWriter writer = getWriter(startServer);
		if (writer != null) {
			writer.println(command);
			written = true;
			if (writer.checkError()) {
				throw new RedlinkServerException(String.format(WRITE_FAILED, command));
			}
		}
		return written;
	}

	/**
	 * @return list of TCP ports to try and connect to RedLinkServer socket.
	 */
	private int[] getTelnetPorts() {
		// Returns the parsed ports without checking for an empty list. With no ports, openServer
		// tries none and leaves the connection closed.
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		String portPref = store.getString("redlink_server_port");
		return RedlinkPrefPage.extractPorts(portPref);
	}
}

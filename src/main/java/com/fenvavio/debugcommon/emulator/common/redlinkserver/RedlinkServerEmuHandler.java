/*
 * Works with the shared debug server client for one kind of probe. It finds probes through the
 * server, hands each one out as a RedlinkServerEmu, and builds the command lines and options for
 * the debug stub and flash tool. The current probe is a single field that RedlinkServerEmu sets
 * before each call; getIndex, getShortname, getManufacturer and getDescription all read it. Server
 * access goes through getRedlinkServerClient, which returns null when the server cannot be
 * reached. Subclasses narrow the accepted probe types and the server name.
 */
package com.fenvavio.debugcommon.emulator.common.redlinkserver;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.emulator.TargetDiscovery;
import com.fenvavio.debugcommon.emulator.client.RedlinkProbeStatus;
import com.fenvavio.debugcommon.emulator.client.RedlinkServerClient;
import com.fenvavio.debugcommon.interfaces.IEmuFlashCallback;
import com.fenvavio.debugcommon.interfaces.IEmuProbeHandler;
import com.fenvavio.debugcommon.interfaces.IEmus;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;
import com.fenvavio.debugcommon.interfaces.IJtagEntry;
import com.fenvavio.debugcommon.jtag.JtagConfig;
import com.fenvavio.debugcommon.utils.ConnectionDetails;
import com.fenvavio.utils.config.ProductConfiguration;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.GadgetFilenameOnlyBrowse;
import com.fenvavio.utils.general.KeyValuePair;
import com.fenvavio.utils.general.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

@SuppressWarnings("nls")
public class RedlinkServerEmuHandler implements IEmuProbeHandler
{
	/**
	 * False here; it is set true by subclasses such as CmsisDapEmuHandler, or by setEnabled.
	 */
	protected boolean enabled;
	private static final String REDLINK_SERVER_TYPE = "REDLINK";
	/**
	 * Case-insensitive full match, so isSuitableFor rejects processor names beginning arm7 or
	 * arm9.
	 */
	private static final String NOT_SUITABLE_PROCS = "(?i)arm7.*|arm9.*";
	private static final Pattern sfProcNotSuitablePattern = Pattern.compile(NOT_SUITABLE_PROCS);
	private RedlinkProbeStatus fProbeStatus;
	private static final String ADDITIONAL_FORMAT = "-ProbeHandle=%d -CoreIndex=%d";
	/**
	 * Parsed once at class load: major 5 and minor 147 give 5*10000+147 = 50147.
	 */
	private static final int FIRST_CMSIS_DAP_VERSION_WITH_SERIAL = parseLink2Version("LPC-LINK2 CMSIS-DAP V5.147");
	
	/**
	 * Cached by getJtagDiscovery and cleared by initialize, so it is rebuilt against the new
	 * target discovery.
	 */
	protected IJtagDiscovery fJtagDiscovery = null;
	protected TargetDiscovery fTargetDiscovery = null;


	public RedlinkServerEmuHandler(IEmuProbeHandler parent)
	{
		enabled = false;
	}
	
	protected String getProbeType()
	{
		return REDLINK_SERVER_TYPE;
	}
	
	public boolean bootProbe(IProgressMonitor monitor) throws Exception
	{
		return bootRedlinkServer(monitor);
		
	}

	/**
	 * Boots the server through the client lookup, which reports a failure.
	 */
	private boolean bootRedlinkServer(IProgressMonitor monitor)
	{
		RedlinkServerClient redlinkServer = getRedlinkServerClient(true);
		if(redlinkServer != null)
		{
			return true;
		}
		return false;
	}

	//	Reports an exception if the server isn't running and returns null, otherwise gets the client
	public RedlinkServerClient getRedlinkServerClient()
	{
		return getRedlinkServerClient(true);
	}

	//	Boots the server and reports a failure only if requested; otherwise returns null if not running
	public RedlinkServerClient getRedlinkServerClient(boolean reportException)
	{
		try
		{
			return RedlinkServerClient.getRedlinkServer(reportException);
		}
		catch(Exception e)
		{
			if(reportException)
			{
				Activator.getDefault().reportException(e);
			}
			return null;
		}
	}

	/**
	 * Failures while closing are dropped, but the no-argument client lookup still reports a
	 * missing server.
	 */
	public void close()
	{
		if(getRedlinkServerClient() != null)
		{
			try
			{
				getRedlinkServerClient().closeConnection(getIndex());
			}
			catch(Exception e)
			{
				/*	Ignore */
			}
		}
	}

	/**
	 * Returns OK only when the server accepts the connection. A failed connect also kills the
	 * server, and a missing server gives an error status naming getServerName.
	 */
	public IStatus connect(ConnectionDetails details)
	{
		if(getRedlinkServerClient() != null)
		{
			try
			{
				getRedlinkServerClient().connect(getIndex(), details);
			}
			catch(Exception e)
			{
				// The Redlink Server is left in an unknown state so terminate it.
				getRedlinkServerClient().killServer();
				return new Status(Status.ERROR,
					Activator.getDefault().getPluginID(),
					String.format("Error: %1$s\n%2$s has been terminated and will be restarted.\n" +
						"Please restart your debug session.\n" +
						"If the problem recurs, please power cycle your debug probe and restart %3$s.",
						e.getMessage(),
						getName(),
						ProductConfiguration.getProductName()));
			}
			return Status.OK_STATUS;
		}
		return new Status(Status.ERROR,
			Activator.getDefault().getPluginID(),
			String.format("%s: Attempt to connect without a server",getServerName()));
	}

	//	Name of the server we're using
	protected String getServerName()
	{
		return RedlinkServerEmu.REDLINK_SERVER_NAME;
	}

	/**
	 * Builds one RedlinkServerEmu for each server probe whose refreshed type fully matches
	 * getProbeType. Any exception is reported, and the probes gathered up to that point are still
	 * returned.
	 */
	public IEmus[] discoverEmulators(IProgressMonitor monitor)
	{
		ArrayList<RedlinkServerEmu> emus = new ArrayList<RedlinkServerEmu>();
		try
		{
			if(requiresBoot())
			{
				bootRedlinkServer(monitor);
			}
			if(getRedlinkServerClient() != null)
			{
				final RedlinkProbeStatus[] statuses = getRedlinkServerClient().probeList();
				for(RedlinkProbeStatus probeStatus : statuses)
				{
					// The status is fetched again by index, so the type and details are current
					// rather than those from the list.
					final RedlinkProbeStatus ps = getRedlinkServerClient().getProbeStatus(probeStatus.getIndex());
					// String.matches needs the whole type to match: REDLINK here, or one of the
					// CMSIS-DAP alternatives in the subclass.
					if(ps.getProbeType().matches(getProbeType()))
					{
						emus.add(new RedlinkServerEmu(this, ps));
					}
				}
			}
		}
		catch(Exception e)
		{
			Activator.getDefault().reportException(e);
		}
		return emus.toArray(new RedlinkServerEmu[emus.size()]);
	}

	/**
	 * Defaults to -1 for JTAG wiring and 0 otherwise. A non-empty internal.core.index variable
	 * wins and is read with Integer.decode, so 0x1 gives 1. If it cannot be parsed, the config
	 * file is tried next, and its first active entry supplies its position; with neither source
	 * the default stands.
	 */
	private int getCoreIndex(IJtagDiscovery.WireType wireType, IJtagDiscovery jtagDiscovery)
	{
		int coreIndex;
		KeyValuePair coreIndexVariable = jtagDiscovery.findVariable("internal.core.index");
		if(wireType.isJtag())
		{
			coreIndex = -1;
		}
		else
		{
			coreIndex = 0;
		}
		if(coreIndexVariable != null)
		{
			try
			{
				String val = coreIndexVariable.getValue();
				if(val != null && !val.isEmpty())
				{
					coreIndex = Integer.decode(val);
					return coreIndex;
				}
			}
			catch(Exception e)
			{
				/* ignore */
			}
		}
		File configFile = jtagDiscovery.getConfigFile();
		if(configFile != null)
		{
			final JtagConfig jtagConfig = new JtagConfig(configFile, RedlinkServerJtagEntryFactory.getDefault());
			final ArrayList<IJtagEntry> entries = jtagConfig.getEntries();
			for(IJtagEntry entry : entries)
			{
				if(entry.getActive())
				{
					coreIndex = entry.getPosForUsage();
					break;
				}
			}
		}
		return coreIndex;
	}

	/**
	 * Returns 0 while no probe status has been set, so early calls address probe handle 0.
	 */
	public int getIndex()
	{
		if(fProbeStatus == null)
		{
			return 0;
		}
		return fProbeStatus.getIndex();
	}

	/**
	 * Gets the RedlinkServer JTAG discovery object
	 * @return IJtagDiscovery object representing this emulator
	 */
	public IJtagDiscovery getJtagDiscovery()
	{
		if(fJtagDiscovery == null)
		{
			fJtagDiscovery = new RedlinkServerJtagDiscovery(fTargetDiscovery, this);
		}
		return fJtagDiscovery;
	}

	/** Returns a list of targets on the chain */
	public String[] getJtagList(ConnectionDetails details) throws Exception
	{
		// Returns null when no server client is available. Otherwise it connects first and throws
		// with the status message if that fails.
		String[] list = null;
		if(getRedlinkServerClient() != null)
		{
			IStatus status = connect(details);
			if(status.isOK())
			{
				list = getRedlinkServerClient().coreList(getIndex());
			}
			else
			{
				throw new Exception(status.getMessage());
			}
		}
		return list;
	}

	@SuppressWarnings("static-access")
	public String getManufacturer()
	{
		return fProbeStatus.getManufacturer();
	}

	@SuppressWarnings("static-access")
	public String getName()
	{
		return getServerName();
	}

	@SuppressWarnings("static-access")
	public String getShortname()
	{
		return fProbeStatus.getSerialNumber();
	}


	public String getDescription()
	{
		return fProbeStatus.getDescription();
	}

	/**
	 * Each entry is a template keyed on a launch variable name; RedlinkServerEmu passes the array
	 * through CommonEmuOptions.getStubOptions.
	 */
	public String[] getStubDebugOptions()
	{
		return new String[] {
				String.format("${-ConnectScript=+%s:$null} ", "internal.connect.script"),
				String.format("${-ResetScript=+%s:$null} ", "internal.reset.script"),
				String.format("${-reset=+%s:$null} ", "internal.resethandling"),
		       };
	}

	public String getStubExeName()
	{
		return RedlinkServerEmu.REDLINK_SERVER_EXE;
	}

	/**
	 * Appends --ConnectScript when the connect script gadget is non-empty, and --reset vectreset
	 * when exec is true. It then deletes space-separated --ProbeHandle N and --CoreIndex N
	 * options. For example, "flash --ProbeHandle 1" with exec true becomes "flash  --reset
	 * vectreset".
	 */
	public String buildFlashCommandline(String commandLine, GadgetData[] gadgetData, IEmuFlashCallback callback)
	{
		GadgetData connectScript = GadgetData.findName("redlink_connect_script", gadgetData);
		if(connectScript != null)
		{
			String val = connectScript.getValue();
			if(val != null && !val.isEmpty())
			{
				commandLine = commandLine.concat(String.format(" --ConnectScript %s ", connectScript.getValue()));
			}
		}
		boolean exec = false;
		final GadgetData found = GadgetData.findName("exec", gadgetData);
		if(found != null)
		{
			// Boolean.parseBoolean gives false for anything but a case-insensitive true, including
			// null.
			exec = Boolean.parseBoolean(found.getValue());
		}
		if(exec)
		{
			commandLine = commandLine.concat(" --reset vectreset");
		}

		commandLine = commandLine.replaceAll("--ProbeHandle [0-9]+", "");
		commandLine = commandLine.replaceAll("--CoreIndex [0-9]+", "");
		
		return commandLine;
	}

	/**
	 * Adds a filename-only browse gadget for the connect script, prefilled from the
	 * internal.connect.script value and rooted at getScriptPath. buildFlashCommandline reads its
	 * value back under the same gadget name.
	 */
	public GadgetData[] getStubFlashOptionsUI(GadgetData[] gadgetData, IEmuFlashCallback callback)
	{
		String connectScript = callback.getScript("internal.connect.script");
		return GadgetData.addGadget(gadgetData,
				new GadgetFilenameOnlyBrowse("redlink_connect_script", "LinkServer connect script",
				"Filename only. Scripts are located in a common directory", new String[] {"*.scp"},
				connectScript, getScriptPath(), false), 11);
	}

	public String getScriptPath()
	{
		return Utils.getInstallHome().append(File.separator + "bin" + File.separator + "Scripts").toOSString(); //$NON-NLS-1$
	}

	/**
	 * Combines the current probe index with getCoreIndex's result, e.g. index 2 and core 0 give
	 * -ProbeHandle=2 -CoreIndex=0.
	 */
	public String getStubParameter(IJtagDiscovery.ConnectionType connectionType, IJtagDiscovery.WireType wireType)
	{
		int probeHandle = 0;
		final IJtagDiscovery jtagDiscovery = getJtagDiscovery();
		final int coreIndex = getCoreIndex(wireType, jtagDiscovery);
		probeHandle = getIndex();
		return String.format(ADDITIONAL_FORMAT, probeHandle, coreIndex);
	}

	/**
	 * Must be called before getJtagDiscovery, so the discovery object is built with this target
	 * discovery.
	 */
	public void initialize(TargetDiscovery targetDiscovery, String stubBasename)
	{
		fTargetDiscovery = targetDiscovery;
		fJtagDiscovery = null; /* Clear so we create a new one */
	}

	public boolean isEnabled()
	{
		return this.enabled;
	}

	/**
	 * Only the processor name is checked; vendor and part never affect the result.
	 */
	public boolean isSuitableFor(String proc, String vendor, String part)
	{
		final Matcher m = sfProcNotSuitablePattern.matcher(proc);
		if(m.matches())
			return false;
		return true;
	}

	/**
	 * True whenever no client can be obtained or the obtained client is not running; the lookup
	 * reports no exceptions.
	 */
	public boolean requiresBoot()
	{
		RedlinkServerClient client = getRedlinkServerClient(false);
		if(client != null && client.isRunning())
		{
			return false;
		}
		return true;
	}

	public void setEnabled(boolean enable)
	{
		this.enabled = enable;
	}

	public void setOption(String option)
	{		
		// No options are supported
	}

	void setProbeStatus(RedlinkProbeStatus probeStatus)
	{
		fProbeStatus = probeStatus;
	}

	public RedlinkProbeStatus getProbeStatus()
	{
		return fProbeStatus;
	}

	/**
	 * Refreshing replaces the shared probe status with the server's current status for the same
	 * index; while the server cannot be reached the status is kept.
	 */
	public RedlinkProbeStatus getProbeStatus(boolean refresh)
	{
		if(refresh)
		{
			RedlinkServerClient client = getRedlinkServerClient();
			if(client != null)
			{
				fProbeStatus = client.getProbeStatus(getIndex());
			}
		}
		return getProbeStatus();
	}

	public boolean supportsSwv()
	{
		return false;
	}

	/**
	 * Looks up the client without reporting and ignores shutdown failures, so a missing or failing
	 * server leaves nothing for the caller to handle.
	 */
	public void shutdown()
	{
		RedlinkServerClient client = getRedlinkServerClient(false);
		if (client != null)
		{
			try
			{
				client.possiblyExitAndShutdownServer();
			}
			catch(Exception e)
			{
				/* Ignore */
			}
		}
	}

	/**
	 * True only for descriptions whose parsed version reaches 50147, for example V5.147 or V6.0.
	 * Descriptions that do not match the pattern parse to -1 and give false.
	 */
	@Override
	public boolean getUniquePersistentSerialNumber()
	{
		if(parseLink2Version(fProbeStatus.getDescription()) >= FIRST_CMSIS_DAP_VERSION_WITH_SERIAL)
		{
			return true;
		}
		return false;
	}
	
	//	Integer to facilitate simple < > = operations on version numbers
	private static int parseLink2Version(String description)
	{
		// The whole description must match and the major is a single digit weighted by 10000:
		// V5.147 gives 50147, while V5.99 gives 50099 and compares lower.
		final Pattern link2Version = Pattern.compile("LPC-LINK2 CMSIS-DAP V(\\d)\\.(\\d+).*");
		
		Matcher matcher = link2Version.matcher(description);

		if(matcher.matches())
		{
            final int major = Integer.parseInt(matcher.group(1));
            final int minor = Integer.parseInt(matcher.group(2));
            return (10000 * major) + minor;
        }
		else
		{
			return -1;
		}

	}
}

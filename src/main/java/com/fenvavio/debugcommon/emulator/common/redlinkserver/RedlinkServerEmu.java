/*
 * Presents one probe reported by the server as an IEmus entry. Many instances share one handler,
 * and that handler holds its probe status in a single mutable field. So almost every method first
 * writes this instance's status into the handler and then forwards the call, and handler methods
 * such as getIndex and getShortname then answer for this probe. A direct handler call without that
 * step acts on whichever probe was set last.
 */
package com.fenvavio.debugcommon.emulator.common.redlinkserver;

import com.fenvavio.debugcommon.emulator.client.RedlinkProbeStatus;
import com.fenvavio.debugcommon.emulator.common.CommonEmuOptions;
import com.fenvavio.debugcommon.interfaces.IEmuFlashCallback;
import com.fenvavio.debugcommon.interfaces.IEmus;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;
import com.fenvavio.debugcommon.utils.ConnectionDetails;
import com.fenvavio.utils.dialogs.GadgetData;

import org.eclipse.core.runtime.IStatus;

@SuppressWarnings("nls")
public class RedlinkServerEmu implements IEmus
{
	public static final String REDLINK_SERVER_NAME = "Redlink Server";
	public static final String REDLINK_SERVER_EXE = "crt_emu_cm_redlink";
	private final RedlinkServerEmuHandler fParent;
	private final RedlinkProbeStatus fProbeStatus;
	/**
	 * Matches the first emulator selection option, for example -e0 or -e12, which
	 * postProcessCommandLine strips out.
	 */
	private static final String EMULATOR_OPTION_PATTERN = "-e[0-9]+";


	public RedlinkServerEmu(RedlinkServerEmuHandler parent, RedlinkProbeStatus probeStatus)
	{
		fParent = parent;
		fProbeStatus = probeStatus;
	}

	/**
	 * Must run before each forwarded call, because the handler holds only one probe status at a
	 * time.
	 */
	private void setProbeStatus()
	{
		fParent.setProbeStatus(fProbeStatus);
	}

	public String getStubParameter(IJtagDiscovery.ConnectionType connectionType, IJtagDiscovery.WireType wireType)
	{
		setProbeStatus();
		return fParent.getStubParameter(connectionType, wireType);
	}

	public String getEmulatorName()
	{
		setProbeStatus();
		return fParent.getName();
	}

	public String[] getStubDebugOptions()
	{
		setProbeStatus();
		return CommonEmuOptions.getStubOptions(fParent.getStubDebugOptions());
	}

	public String getStubExeName()
	{
		setProbeStatus();
		return fParent.getStubExeName();
	}

	public String buildFlashCommandline(String commandLine, GadgetData[] gadgetData, IEmuFlashCallback callback)
	{
		setProbeStatus();
		return fParent.buildFlashCommandline(commandLine, gadgetData, callback);
	}

	public GadgetData[] getStubFlashOptionsUI(GadgetData[] gadgetData, IEmuFlashCallback callback)
	{
		setProbeStatus();
		return fParent.getStubFlashOptionsUI(gadgetData, callback);
	}

	public boolean isConnected()
	{
		return true;
	}

	public boolean supportsSwv()
	{
		return false;
	}

	/**
	 * Connects through the shared server and closes that connection straight away, returning only
	 * the status of the connect step.
	 */
	public IStatus connect(ConnectionDetails details)
	{
		setProbeStatus();
		IStatus status = fParent.connect(details);
		close();
		return status;
	}

	public void close()
	{
		setProbeStatus();
		fParent.close();
	}

	public IJtagDiscovery getJtagDiscovery()
	{
		setProbeStatus();
		return fParent.getJtagDiscovery();
	}

	public String[] getJtagList(ConnectionDetails details) throws Exception
	{
		setProbeStatus();
		return fParent.getJtagList(details);
	}

	public int getIndex()
	{
		setProbeStatus();
		return fParent.getIndex();
	}

	public String getManufacturer()
	{
		setProbeStatus();
		return fParent.getManufacturer();
	}

	public String getName()
	{
		setProbeStatus();
		return fParent.getDescription();
	}

	public String getShortname()
	{
		setProbeStatus();
		return fParent.getShortname();
	}

	/**
	 * Works on the text alone and never touches the handler, so no probe status is set first.
	 */
	public String postProcessCommandLine(boolean isDebug, String commandLine)
	{
        // Remove emulator option - as we should be connecting via server
		String cmd = commandLine.replaceFirst(EMULATOR_OPTION_PATTERN, ""); //$NON-NLS-1$
        // Remove the blanket 'default' reset option
		cmd = cmd.replaceAll("(?i)[-]?-reset[\\s|=](DEFAULT|Default|default)", "");
		return cmd;
	}

	public void shutdown()
	{
		setProbeStatus();
		fParent.shutdown();
	}

	/**
	 * Returns the probe serial only when the handler's firmware version check passes; otherwise it
	 * returns an empty string.
	 */
	@Override
	public String getUniqueSerialNumber()
	{
		setProbeStatus();
		if(fParent.getUniquePersistentSerialNumber())
		{
			return fParent.getShortname();
		}
		return "";
	}
}

/*
 * Finds debug targets behind the probe that the emulator handler reports on. The SWD pass asks the
 * handler for probe status. While cores are still referenced by other sessions, it shows a warning
 * dialog that either cancels the progress monitor or ends other launches and checks again. The
 * JTAG pass rejects a "jtag" launch setting on a probe without JTAG. Otherwise it parses the
 * handler's text lines into entries ordered TDO to TDI and wraps them in a JtagConfig. The dialog
 * title, every status query and the line list all come from the handler given to the constructor.
 */
package com.fenvavio.debugcommon.emulator.common.redlinkserver;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.emulator.TargetDiscovery;
import com.fenvavio.debugcommon.emulator.client.RedlinkProbeStatus;
import com.fenvavio.debugcommon.interfaces.IJtagEntry;
import com.fenvavio.debugcommon.jtag.AbstractJtagDiscovery;
import com.fenvavio.debugcommon.jtag.JtagConfig;
import com.fenvavio.debugcommon.utils.ConnectionDetails;
import com.fenvavio.utils.general.CRTErrorDialog;
import com.fenvavio.utils.general.KeyValuePair;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.gui.SWTUtils;

import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class RedlinkServerJtagDiscovery extends AbstractJtagDiscovery {
	
	private final RedlinkServerEmuHandler fRedlinkEmuHandler;
	
	/**
	 * Error dialog used to tweak default button
	 *
	 */
	public class LocalErrorDialog extends CRTErrorDialog {
		public LocalErrorDialog(Shell parentShell,
				String dialogTitle,
				String message,
				IStatus status,
				int buttonMask) {
			super(parentShell, dialogTitle, message, status, buttonMask);
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			super.createButtonsForButtonBar(parent);

			// This runs after the base class has built its buttons. The lookup is null when no
			// Cancel button was created, and the default is then left alone. Otherwise Enter
			// activates Cancel instead of OK.
			Button cancel = getButton(IDialogConstants.CANCEL_ID);
			if (cancel != null) {
				cancel.getShell().setDefaultButton(cancel);
			}
		}
	}
	
	/**
	 * Passed to Reporter.errorDialog so that the SWD warning is shown as a LocalErrorDialog with
	 * Cancel as the default.
	 */
	public class LocalErrorDialogFactory implements Reporter.IErrorDialogFactory {
		@Override
		public ErrorDialog createErrorDialog(Shell shell, String title, String message, IStatus status, int displayMask) {
			return new LocalErrorDialog(shell, title, message, status, displayMask); 
		}
	}

	public RedlinkServerJtagDiscovery(TargetDiscovery targetDiscovery, RedlinkServerEmuHandler handler) {
		super(targetDiscovery);
		fRedlinkEmuHandler = handler;
	}

	@Override
	protected void discoverSWDTargets(IProgressMonitor monitor) {
		boolean showExperimental = Activator.getDefault().getPreferenceStore().getBoolean("redlink_experimental");
		monitor.subTask("Discover SWD targets..."); //$NON-NLS-1$
		try {
			// The first query calls getProbeStatus() and each repeat calls getProbeStatus(true).
			// The loop ends when the status is null or no core is referenced, when the user
			// cancels, or when an exception is thrown.
			for (RedlinkProbeStatus probeStatus = getRedlinkEmuHandler().getProbeStatus();
				probeStatus != null && probeStatus.getCoreRefCount() > 0;
				probeStatus = getRedlinkEmuHandler().getProbeStatus(true)) {
				String[] textOKCancel = SWTUtils.getOKCancelText();
				// button mask: 2 = cancel, 1 = OK
				int buttons = CRTErrorDialog.CANCEL;
				// The trailing sentence is formatted now with the second label, and the %s stays
				// open for additionalMsg. When additionalMsg is empty, only a blank line remains
				// there.
				String statusMsg = "All SWD targets are currently connected to other debug sessions.\n\n%s\n" +
						String.format("Press '%s' to terminate this launch.", textOKCancel[1]);
				String additionalMsg = "";
				if (showExperimental && probeStatus.getCoreRefCount() == 1) {
					// With the preference on and exactly one core in use, the mask becomes 3, so
					// OK and Cancel both appear. A count of 2 keeps the mask at 2, which offers
					// Cancel only.
					buttons |= CRTErrorDialog.OK;
					additionalMsg = String.format("Press '%s' to terminate existing debug sessions and continue launching this session (experimental), or",
							textOKCancel[0]);
				}
				String statusReason = String.format(statusMsg, additionalMsg);
				IStatus istatus = new Status(IStatus.WARNING, Activator.getDefault().getPluginID(), statusReason);
				int response = Reporter.errorDialog(getName(), "No debug targets available.", istatus, buttons, new LocalErrorDialogFactory());
				// Cancel marks the monitor canceled and stops. Any other response ends
				// multi-process launches, and the loop then re-reads status, showing the dialog
				// again if cores are still in use.
				if (response == IDialogConstants.CANCEL_ID) {
					monitor.setCanceled(true);
					return;
				} else {
					terminateLaunches();
				}
			}
		}
		catch (Exception e) {
			Reporter.log(e);
			Activator.getDefault().reportError(e.getMessage());
			monitor.setCanceled(true);
		}
	}

	@Override
	protected String getConfigExtension() {
		if (!isJtagEnabled() && supportsMultiSWD())
			return "swd"; //$NON-NLS-1$
		else
			return super.getConfigExtension();
	}

	@Override
	protected JtagConfig getCurrent(ConnectionDetails details, IProgressMonitor pm) {
		pm.subTask("Discover JTAG targets..."); //$NON-NLS-1$
		ArrayList<IJtagEntry> entries = new ArrayList<IJtagEntry>();
		try {
			//determine if we should error here, to fail for unsupported usage of JTAG with certain probes
			RedlinkProbeStatus probeStatus = getRedlinkEmuHandler().getProbeStatus();
			KeyValuePair useJtag = details.getLaunchUtils().findVariable("internal.debug.interface");
			// A probe without JTAG plus the launch variable exactly equal to "jtag"
			// (case-sensitive) shows a warning and returns null. A null status, a missing variable
			// or any other value falls through to listing.
			if ( probeStatus != null && !probeStatus.hasJTAG()
				 && useJtag != null && useJtag.getValue() != null && useJtag.getValue().equals("jtag") ) {
				String msg = String.format("Use of JTAG with '%s' is not currently supported.", probeStatus.getDescription());
				Reporter.errorDialog(getName(), msg, new Status(IStatus.WARNING, Activator.getDefault().getPluginID(), msg + "\n\n" +
						"To fix this issue, reconfigure the Debug (Launch) Configuration to use an SWD connection, or use a supported debug probe."));
				return null;
			}

			// Each handler line goes through the entry factory, and lines it rejects are dropped.
			entries = getJtagEntries(getRedlinkEmuHandler().getJtagList(details));
			return new JtagConfig(entries);
		}
		catch (Exception e) {
			Reporter.log(e);
			Activator.getDefault().reportError(e.getMessage());
			return null;
		}
	}

	/**
	 * Entries keep the order of the input lines. With three entries, the first becomes TDO, the
	 * third becomes TDI and the middle one is left as it was. A single entry gets neither mark.
	 */
	private ArrayList<IJtagEntry> getJtagEntries(String[] strings) {
		ArrayList<IJtagEntry> entries = new ArrayList<IJtagEntry>();
		for (String string : strings) {
			IJtagEntry entry = RedlinkServerJtagEntryFactory.getDefault().createJtagEntry(string);
			if (entry != null)
				entries.add(entry);
		}
		if (entries.size() > 1) {
			entries.get(0).setPosition(IJtagEntry.JtagPosition.TDO);
			entries.get(entries.size()-1).setPosition(IJtagEntry.JtagPosition.TDI);
		}
		return entries;
	}

	@Override
	protected String getJtagName() {
		if (!isJtagEnabled() && supportsMultiSWD())
			return "SWD"; //$NON-NLS-1$
		else
			return super.getJtagName();
	}

	private String getName() {
		return getRedlinkEmuHandler().getName();
	}

	protected RedlinkServerEmuHandler getRedlinkEmuHandler() {
		return fRedlinkEmuHandler;
	}

	@Override
	protected boolean supportsMultiSWD() {
		return isMultiSWDEnabled();
	}

	/**
	 * Ends every launch that has more than one process and can terminate, pausing 500 ms after
	 * each, so ending three launches blocks for at least 1.5 s. The first exception, including an
	 * interrupted sleep, stops the loop and is reported, and later launches stay running.
	 */
	private void terminateLaunches() {
		try {
			ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
			for (ILaunch launch : launchManager.getLaunches()) {
				IProcess[] processes = launch.getProcesses();
				if (processes.length > 1) {
					if (launch.canTerminate()) {
						launch.terminate();
						Thread.sleep(500);
					}
				}
			}
		}
		catch (Exception e) {
			Activator.getDefault().reportException(e);
		}
	}

}

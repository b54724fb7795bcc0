/*
 * Base of the JTAG/SWD chain discoveries. It scans the chain behind the selected probe (getCurrent,
 * given by each kind of probe) and compares the scan with the configuration saved for this project
 * and probe. When the chain is the one saved, the saved choice stands; otherwise (or when the
 * preference asks for it) the user picks the active device in JtagConfigDialog, unless a single
 * core of the target leaves no choice. The choice is saved in the configuration file that the debug
 * stub receives.
 */
package com.fenvavio.debugcommon.jtag;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.dbgprefs.IDbgPrefsConstants;
import com.fenvavio.debugcommon.emulator.TargetDiscovery;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;
import com.fenvavio.debugcommon.interfaces.IJtagEntry;
import com.fenvavio.debugcommon.utils.ConnectionDetails;
import com.fenvavio.debugcommon.utils.LaunchScriptUtils;
import com.fenvavio.utils.general.KeyValuePair;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Display;

public abstract class AbstractJtagDiscovery implements IJtagDiscovery {

	protected final TargetDiscovery targetDiscovery;
	private boolean forceJtag = false;
	private LaunchScriptUtils launchScriptUtils = null;

	public AbstractJtagDiscovery(TargetDiscovery targetDiscovery) {
		this.targetDiscovery = targetDiscovery;
	}

	/**
	 * Scans the chain behind the probe.
	 * @return The chain, or null when the scan was cancelled or refused
	 */
	protected abstract JtagConfig getCurrent(ConnectionDetails details, IProgressMonitor monitor);

	/**
	 * Checks the SWD targets before an SWD launch; it may cancel the monitor.
	 */
	protected void discoverSWDTargets(IProgressMonitor monitor) {
	}

	/**
	 * @return The extension of the configuration file
	 */
	protected String getConfigExtension() {
		return "jtag"; //$NON-NLS-1$
	}

	/**
	 * @return The name of the chain type, as shown in the dialog title
	 */
	protected String getJtagName() {
		return "JTAG"; //$NON-NLS-1$
	}

	/**
	 * @return Whether an SWD launch also chooses among several targets
	 */
	protected boolean supportsMultiSWD() {
		return false;
	}

	protected boolean isJtagEnabled() {
		return forceJtag || (launchScriptUtils != null && launchScriptUtils.getWireType().isJtag());
	}

	protected boolean isMultiSWDEnabled() {
		KeyValuePair multiSwd = findVariable(LaunchScriptUtils.VAR_INTERNAL_MULTI_SWD);
		return multiSwd != null && Boolean.parseBoolean(multiSwd.getValue());
	}

	@Override
	public void setForceJtag(Boolean forceJtag) {
		this.forceJtag = Boolean.TRUE.equals(forceJtag);
	}

	@Override
	public void setLaunchScriptUtils(LaunchScriptUtils launchScriptUtils) {
		this.launchScriptUtils = launchScriptUtils;
	}

	@Override
	public KeyValuePair findVariable(String name) {
		return launchScriptUtils == null ? null : launchScriptUtils.findVariable(name);
	}

	@Override
	public boolean isEnabled() {
		return isJtagEnabled();
	}

	/**
	 * @return The configuration file of this project and probe, in the plug-in's state area (it may
	 *         not exist yet); null when the launch uses neither JTAG nor multi-SWD
	 */
	@Override
	public File getConfigFile() {
		if (!isJtagEnabled() && !supportsMultiSWD()) {
			return null;
		}
		String project = null;
		try {
			project = targetDiscovery.getProjectName();
		} catch (CoreException e) {
			Activator.getDefault().log(e);
		}
		return Activator.getDefault().getPluginDataFile(
				String.format("%s_%d.%s", project, targetDiscovery.getEmulatorIndex(), getConfigExtension())); //$NON-NLS-1$
	}

	@Override
	public boolean configure(IProgressMonitor monitor) {
		return choose(null, true, monitor);
	}

	@Override
	public void discover(String core, boolean forceJtag, IProgressMonitor monitor) {
		setForceJtag(forceJtag);
		discover(core, monitor);
	}

	@Override
	public void discover(String core, IProgressMonitor monitor) {
		choose(core, false, monitor);
	}

	/**
	 * Scans the chain and settles the active device; Cancel cancels the monitor.
	 * @param core The target core, preferred in the dialog
	 * @param always Whether the dialog opens whatever the saved choice
	 * @return true when a configuration is in place
	 */
	private boolean choose(final String core, boolean always, IProgressMonitor monitor) {
		if (!isJtagEnabled()) {
			discoverSWDTargets(monitor);
			if (monitor.isCanceled() || !supportsMultiSWD()) {
				return !monitor.isCanceled();
			}
		}
		final JtagConfig current = getCurrent(new ConnectionDetails(launchScriptUtils, null), monitor);
		if (current == null || monitor.isCanceled()) {
			monitor.setCanceled(true);
			return false;
		}
		File file = getConfigFile();
		JtagConfig saved = new JtagConfig(file, JtagEntryFactory.getDefault());
		final boolean show = always || Activator.getDefault().getPreferenceStore().getBoolean(IDbgPrefsConstants.P_SHOW_JTAG_CONFIG);
		if (current.equalsIgnoreIRLength(saved)) {
			if (!show && saved.getActive() != null) {
				return true;
			}
			// The same chain: keep the IR lengths and the choice given before
			for (int i = 0; i < saved.getEntries().size(); i++) {
				IJtagEntry entry = current.getEntries().get(i);
				if (entry.requiresIRLength()) {
					entry.setIrLength(saved.getEntries().get(i).getIRLength());
				}
				entry.setActive(saved.getEntries().get(i).getActive());
			}
		}
		final int[] answer = { IDialogConstants.CANCEL_ID };
		Display.getDefault().syncExec(() -> {
			JtagConfigDialog dialog = new JtagConfigDialog(Display.getDefault().getActiveShell(), current,
					isJtagEnabled(), getJtagName(), core);
			if (!show && !current.requiresIRLength()) {
				answer[0] = dialog.update();
			}
			if (answer[0] != IDialogConstants.OK_ID) {
				answer[0] = dialog.open();
			}
		});
		if (answer[0] != IDialogConstants.OK_ID) {
			monitor.setCanceled(true);
			return false;
		}
		return current.save(file);
	}
}

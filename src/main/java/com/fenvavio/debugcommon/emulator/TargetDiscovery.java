/*
 * Picks one debug probe (an IEmus) for a project or launch configuration and passes most probe
 * operations on to it. The five-argument probeDiscovery asks EmulatorsDB for the attached probes
 * and chooses one in this order: the first entry with no prompt, a unique serial-number match
 * saved in the launch configuration, the probe offered by the preferred debug launch delegate, or
 * a dialog; it can then save the choice back into the configuration. The chosen probe lives in
 * selectedEmulator, and every accessor returns a fallback value while it is null. The JTAG
 * provider is built lazily from the chosen probe, and building it runs probe discovery first if
 * nothing has been chosen yet. Failure and user cancellation are both reported by cancelling the
 * progress monitor, which the looping callers check.
 */
package com.fenvavio.debugcommon.emulator;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.interfaces.ICRTLaunchDelegate;
import com.fenvavio.debugcommon.interfaces.IDebugProbe;
import com.fenvavio.debugcommon.interfaces.IEmuFlashCallback;
import com.fenvavio.debugcommon.interfaces.IEmus;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;
import com.fenvavio.debugcommon.jtag.JtagDiscovery;
import com.fenvavio.debugcommon.ui.ProbesDialog;
import com.fenvavio.debugcommon.utils.ConnectionDetails;
import com.fenvavio.debugcommon.utils.LaunchScriptUtils;
import com.fenvavio.utils.automation.AutomationPreferences;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.SafeUIJob;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchDelegate;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class TargetDiscovery {
    /** The supplied serial number matches all serial numbers  */
	public static final String MATCH_ANY_SERIAL = "00000000";
	/**
	 * Set only by the five-argument probeDiscovery. It stays null before that call, or when the
	 * project has no MCU, and getNumberOfEmulators then reports 0.
	 */
	private IEmus [] availableEmulators = null;
	private final LaunchScriptUtils launchScriptUtils;
	/**
	 * Null means no probe has been chosen; the forwarding methods below test for this before every
	 * call.
	 */
	private IEmus selectedEmulator = null;
	private final IProject project;
	/**
	 * Handed to the JTAG provider only when that provider is first created.
	 */
	private final boolean forceJtag;

	public static String getProgressName() {
		return "Target Discovery";
	}

	/**
	 * Created once by getJtagDiscovery and never replaced afterwards, so calling
	 * setSelectedEmulator later does not change which provider is used.
	 */
	private IJtagDiscovery fJtagDiscovery = null;

	public TargetDiscovery(IProject project, boolean forceJtag) {
		this(null, project, forceJtag);
	}

	/**
	 * Takes the project from the script utilities' C project, which may throw CoreException, and
	 * never forces JTAG.
	 */
	public TargetDiscovery(LaunchScriptUtils launchScriptUtils) throws CoreException {
		this(launchScriptUtils, launchScriptUtils.getCProject().getProject(), false);
	}

	private TargetDiscovery(LaunchScriptUtils launchScriptUtils, IProject project, boolean forceJtag) {
		this.project = project;
		this.forceJtag = forceJtag;
		this.launchScriptUtils = launchScriptUtils;
	}

	/**
	 * Returns null when no probe is selected, so callers must handle a missing command line.
	 */
	public String buildFlashCommandline(final String commandLine, final GadgetData[] stubData, IEmuFlashCallback callback) {
		if(getSelectedEmulator() != null) {
			return getSelectedEmulator().buildFlashCommandline(commandLine, stubData, callback);
		}
		return null;
	}

	public void closeEmulator() {
		if(getSelectedEmulator() != null) {
			getSelectedEmulator().close();
		}
	}

    public void shutdown() {
        if(getSelectedEmulator() != null) {
            getSelectedEmulator().shutdown();
        }
    }

	public IStatus connectEmulator(final ConnectionDetails connectionDetails) {
		if(getSelectedEmulator() != null) {
			return getSelectedEmulator().connect(connectionDetails);
		} else { /* If we don't have an emulator selected, then assume there's a connection */
			return Status.OK_STATUS;
		}
	}

	public void deleteJtagConfigFile() {
		getJtagDiscovery(true);  // must call this to set the index properly.  True parameter to supress a prompt.
		final File configFile = getJtagConfigFile();
		if(configFile != null && configFile.exists()) {
			configFile.delete();
		}
	}

	/**
	 * A cancelled monitor always gives false here. jtagConfigure depends on this and ends through
	 * its own cancel check after one more discover call.
	 */
	private boolean emulatorConfigured(final IProgressMonitor subMon) {
		boolean emulatorConfigured = false;
		if( !subMon.isCanceled() ) {
			final int index = getEmulatorIndex();
			/* CANCEL_EMULATOR and NO_EMULATORS are the indexes used when no usable emulator is available or selected */
			if(index != EmulatorsDB.CANCEL_EMULATOR && index != EmulatorsDB.NO_EMULATORS) {
				emulatorConfigured = true;
			}
		}
		return emulatorConfigured;
	}

	public String getEmulatorDetails()
	{
		if(getSelectedEmulator() != null) {
			return getSelectedEmulator().getEmulatorName();
		}

		return new String();
	}

	public String getEmuSerialNumber()
	{
		if(getSelectedEmulator() != null) {
			return getSelectedEmulator().getUniqueSerialNumber();
		}
		return "";
	}

	/**
	 * The -2 returned with no probe selected is one of the values emulatorConfigured treats as
	 * unusable.
	 */
	public int getEmulatorIndex() {
		if(getSelectedEmulator() != null) {
			return getSelectedEmulator().getIndex();
		}

		return EmulatorsDB.NO_EMULATORS;
	}

	public String getEmulatorName() {
		if(getSelectedEmulator() == null) {
			return new String();
		}

		return getSelectedEmulator().getName();
	}

	public String getEmulatorStubName() {
		if(getSelectedEmulator() == null) {
			return null;
		}

		return getSelectedEmulator().getStubExeName();
	}

	/**
	 * Keeps running the prompting discovery until a probe is chosen or the monitor is cancelled.
	 * That discovery cancels the monitor when there is no MCU, when the dialog ends with no probe,
	 * or on any exception, so the loop does not spin forever in those cases.
	 */
	public String getEmulatorStubName(final IProgressMonitor subMon) {
		String emuName = null;
		do {
			if(getSelectedEmulator() != null) {
				emuName = getEmulatorStubName();
				break;
			} else {
				//probably not initialised...
				probeDiscovery(subMon, true);
			}
		} while( !subMon.isCanceled() );
		return emuName;
	}

	public File getJtagConfigFile() {
		File configFile = null;
		if(getJtagDiscovery() != null) {
			configFile = getJtagDiscovery().getConfigFile();
		}

		return configFile;
	}

	public IJtagDiscovery getJtagDiscovery() { return getJtagDiscovery(false); }
	/**
	 * With selectFirst true, discovery takes the first available probe with no dialog; otherwise
	 * it may prompt. It uses a NullProgressMonitor, so a failed discovery cannot be seen here, and
	 * the generic JtagDiscovery is built as a fallback whenever no probe or probe-specific
	 * provider exists.
	 */
	public IJtagDiscovery getJtagDiscovery(final boolean selectFirst) {
		/* Create the JTAG provider if we don't have one already (lazy loading) */
		if(fJtagDiscovery == null) {
			if(getSelectedEmulator() == null) { /* No probe selected yet, so discover one */
				probeDiscovery(selectFirst, new NullProgressMonitor());
			}

			if(getSelectedEmulator() != null) {
				fJtagDiscovery = getSelectedEmulator().getJtagDiscovery();
			}

			if(fJtagDiscovery == null) {
				fJtagDiscovery = new JtagDiscovery(this);
			}

			fJtagDiscovery.setForceJtag(forceJtag);

			if(launchScriptUtils != null) {
				fJtagDiscovery.setLaunchScriptUtils(launchScriptUtils);
			}
		}
		return fJtagDiscovery;
	}

	public int getNumberOfEmulators() {
		int emuCount = 0;

		if(availableEmulators != null) {
			emuCount = availableEmulators.length;
		}

		return emuCount;
	}

	/**
	 * Prefers the script utilities' project name; otherwise uses the raw project, which gives null
	 * when there is no project.
	 */
	public String getProjectName() throws CoreException {
		String projectName = new String();

		if(launchScriptUtils != null) {
			projectName = launchScriptUtils.getProjectName();
		} else {
			projectName = project == null ? null : project.getName();
		}

		return projectName;
	}

	/* Returns the project this discovery was created for, may be null */
	public IProject getProjectRaw() {
		return project;
	}

	private IEmus getSelectedEmulator() {
		return selectedEmulator;
	}

    public void setSelectedEmulator(IEmus selectedEmulator) {
        this.selectedEmulator = selectedEmulator;
    }

	/**
	 * Returns an empty array rather than null when no probe is selected.
	 */
	public String [] getStubDebugOptions() {
		if(getSelectedEmulator() != null) {
			return getSelectedEmulator().getStubDebugOptions();
		}
		return new String[0];
	}

	/**
	 * With no probe selected, the given params are returned unchanged.
	 */
	public GadgetData [] getStubFlashOptionsUI(final GadgetData [] params, IEmuFlashCallback callback) {
		if(getSelectedEmulator() != null) {
			return getSelectedEmulator().getStubFlashOptionsUI(params, callback);
		}

		return params;
	}

	public String getStubParameter(final IJtagDiscovery.ConnectionType connectionType, final IJtagDiscovery.WireType wireType) {
		if(getSelectedEmulator() != null) {
			return getSelectedEmulator().getStubParameter(connectionType, wireType);
		}

		return new String();
	}

	public boolean getSupportsSwv() {
		if(getSelectedEmulator() != null) {
			return getSelectedEmulator().supportsSwv();
		}

		return false;
	}

	/**
	 * Without script utilities this falls back to the selected probe's name, then to an empty
	 * string. Because probeDiscovery calls this before it selects a probe, EmulatorsDB receives
	 * the previous probe's name or an empty target.
	 */
	public String getTargetName() throws CoreException {
		String targetName = new String();

		if(launchScriptUtils != null) {
			targetName = launchScriptUtils.getTargetName();
		} else if(getSelectedEmulator() != null) {
			return getSelectedEmulator().getName();
		}

		return targetName;
	}

	/**
	 * May build the JTAG provider first, which can open the probe dialog.
	 */
	public boolean isJtagEnabled() {
		return getJtagDiscovery().isEnabled();
	}

	/**
	 * Runs discover on each pass until a usable probe index exists, then runs configure once and
	 * returns. Otherwise the loop ends only when the monitor is cancelled.
	 */
	public void jtagConfigure(final String targetName, final IProgressMonitor subMon) {
		do {
			if( emulatorConfigured(subMon)) {
				getJtagDiscovery().configure(subMon);
				return;
			} else {
				getJtagDiscovery().discover(targetName, subMon);
			}

			if(subMon.isCanceled()) {
				break;
			}
		} while(true);
	}

	/**
	 * Discovery runs only when the monitor is not cancelled and a usable probe index exists;
	 * bForceConfig is not consulted.
	 */
	public void jtagDiscovery(final String targetName, final boolean bForceConfig, final IProgressMonitor subMon) {
		if(emulatorConfigured(subMon)) {
			getJtagDiscovery().discover(targetName, subMon);
		}
	}

	public void jtagDiscovery(final String targetName, final IProgressMonitor subMon) {
		jtagDiscovery(targetName, false, subMon);
	}

	/**
	 * Passes the command line through unchanged when no probe is selected.
	 */
	public String postProcessCommandLine(final boolean isDebug, final String commandLine) {
		if(getSelectedEmulator() != null) {
			return getSelectedEmulator().postProcessCommandLine(isDebug, commandLine);
		}

		return commandLine;
	}

	/**
	 * With no launch configuration and no details, selectFirst true takes the first-entry branch.
	 */
	private void probeDiscovery(final boolean selectFirst, final IProgressMonitor subMon) {
		probeDiscovery(null, null, selectFirst, subMon, true);
	}

	public void probeDiscovery(final ILaunchConfiguration launchConfig, final IProgressMonitor subMon, final boolean hasLaunchTerminator) {
		probeDiscovery(launchConfig, null, false, subMon, hasLaunchTerminator);
	}

	/**
	 * Builds a separate list and leaves the availableEmulators field and the current selection
	 * alone. A null result from the database cancels the monitor and gives an empty list;
	 * Arrays.asList returns a fixed-size list backed by the array.
	 */
	public List<IEmus> getAvailableEmulators(final IProgressMonitor subMon) throws CoreException {
        String target = getTargetName();
        EmulatorsDB emuDB = new EmulatorsDB(getProjectName(), target);
        IEmus [] availableEmulators = emuDB.getAvailableEmulators(this, null, subMon);
        if(availableEmulators == null) {
            Activator.getDefault().reportError("No MCU associated with this project. Please select an MCU before continuing");
            subMon.setCanceled(true);
            availableEmulators = new IEmus[0];
        }
        return Arrays.asList(availableEmulators);
	}

	public void probeDiscovery(final ILaunchConfiguration launchConfig, String emuDetails, final boolean selectFirst,
	    final IProgressMonitor subMon, final boolean hasLaunchTerminator) {
		subMon.subTask("Probe discovery");
		boolean saveState = false;
		try {
			try {
				if(launchConfig != null) {
					// A launch configuration always overrides the emuDetails argument, even when
					// the attribute is absent, in which case emuDetails becomes null.
					emuDetails = launchConfig.getAttribute("com.fenvavio.ctrlcenter.OFSemuDetails", (String)null);
				}
				//turn empty-string into a null
				if(emuDetails != null && emuDetails.trim().isEmpty()) {
				    emuDetails = null;
				}
			} catch (CoreException e) {
			    Activator.getDefault().reportException(e);
			}

			String target = getTargetName();
			EmulatorsDB emuDB = new EmulatorsDB(getProjectName(), target);
			// Stored in the field so getNumberOfEmulators can report how many probes were found.
			availableEmulators = emuDB.getAvailableEmulators(this, emuDetails, subMon);
			// An empty array on the first-entry branch selects nothing and cancels the monitor.
			if(availableEmulators == null) {
				Activator.getDefault().reportError("No MCU associated with this project. Please select an MCU before continuing");
				subMon.setCanceled(true);
			} else if( (launchConfig == null) && (emuDetails == null) && (selectFirst) ) {
				/* Select the first emulator without prompting */
				if(availableEmulators.length > 0) {
					selectedEmulator = availableEmulators[0];
				} else {
					subMon.setCanceled(true);
				}
			} else {
				// if possible see if the next available probe has the right serial number
				IEmus serialMatchedEmu = null;
				// The serial match is tried only when a launch configuration with stored details
				// exists; an ambiguous or missing match falls through to the delegate and the
				// dialog.
				if ( (launchConfig != null) && (emuDetails != null) && (availableEmulators.length >= 1) ) {
					serialMatchedEmu = selectEmuBySerialNumber(launchConfig, availableEmulators);
				}
				if(serialMatchedEmu != null) {
				    selectedEmulator = serialMatchedEmu;
				} else {
				    // Otherwise ask the preferred debug launch delegate for its probe
				    IDebugProbe delegatedProbe = null;
				    if(launchConfig != null) {
				        // Only the delegate preferred for debug mode is asked, and only an
				        // ICRTLaunchDelegate can supply a probe.
				        Set<String> modes = new HashSet<String>();
				        modes.add("debug");
				        ILaunchDelegate delegate = launchConfig.getPreferredDelegate(modes);
				        if(delegate != null) {
				            ILaunchConfigurationDelegate launchDelegate = delegate.getDelegate();
				            if(launchDelegate instanceof ICRTLaunchDelegate) {
				                delegatedProbe = ((ICRTLaunchDelegate)launchDelegate).getProbe();
				            }
				        }
				    }
				    if(delegatedProbe != null) {
				        selectedEmulator = (IEmus)delegatedProbe.getInterface();
				        // A probe from the delegate also decides whether the choice is written
				        // back to the configuration.
				        saveState = delegatedProbe.isSaveState();
				    } else {
				        //populate selected emulator based on selection from dialog box
				        boolean hideSearchAll;
				        // With no launch configuration, the dialog hides the search-all button
				        // and, because showSaveState is launchConfig != null, also hides the
				        // save-state option.
				        if(launchConfig == null) {
				        	hideSearchAll = true;
				        } else {
				        	hideSearchAll = launchConfig.getAttribute("com.fenvavio.ctrlcenter.hideSearchAll", false);
				        }
				        IDebugProbe result = promptForEmulators(emuDetails, availableEmulators, launchConfig != null,
				                hideSearchAll, launchConfig, hasLaunchTerminator);
				        if(result != null) {
				          selectedEmulator = (IEmus)result.getInterface();
				          saveState = result.isSaveState();
				        }
				        // The monitor is cancelled only when no probe was chosen before this
				        // either; a selection from an earlier run survives a dismissed dialog.
				        if(selectedEmulator == null) {
				          subMon.setCanceled(true);
				        }
				    }
				}
			}

			// The choice is saved only when the run was not cancelled, the chosen probe asked for
			// it and a configuration exists. Both the composite serial identifier and the emulator
			// details are stored.
			if( !subMon.isCanceled() && saveState && launchConfig != null) {
				String newEmuDetails = getEmulatorDetails();
				if(newEmuDetails != null)
					try {
						ILaunchConfigurationWorkingCopy wc = launchConfig.getWorkingCopy();
						String serialIdentifier = buildSerialNumberIdentifier(getSelectedEmulator());
						storeSerialNumber(wc, serialIdentifier);
						// Writes and saves only when the stored details differ, which avoids
						// saving an unchanged configuration.
						if(!wc.getAttribute("com.fenvavio.ctrlcenter.OFSemuDetails", new String()).equals(newEmuDetails))
						{
							wc.setAttribute("com.fenvavio.ctrlcenter.OFSemuDetails", newEmuDetails);
							wc.doSave();
						}
					} catch (CoreException e) {
					    Activator.getDefault().reportException(e);
					}
			}
			subMon.worked(1);
		} catch (Exception e) {
			Reporter.log(e);
			subMon.setCanceled(true);
		} finally {
			Reporter.statusMessage(null, false);
		}
		subMon.done();
	}

	/**
	 * Returns true when no CoreException occurred and false after logging one; the attribute is
	 * saved only if its value changed.
	 */
	public static boolean storeSerialNumber(ILaunchConfiguration launchConfig, String serialNumber) {
		try {
			ILaunchConfigurationWorkingCopy wc = launchConfig.getWorkingCopy();
			storeSerialNumber(wc, serialNumber);
            return true;
		} catch (CoreException e) {
			Reporter.log(e);
		}
		return false;
	}

	protected static void storeSerialNumber(ILaunchConfigurationWorkingCopy wc, String serialNumber) throws CoreException {
		// The default is "", so storing an empty serial into a configuration that lacks the
		// attribute neither writes nor saves.
		if(!wc.getAttribute("com.fenvavio.ctrlcenter.serialNumber", "").equals(serialNumber)) {
			wc.setAttribute("com.fenvavio.ctrlcenter.serialNumber", serialNumber);
			wc.doSave();
		}
	}

	/**
	 * Gives "" when no serial has been stored.
	 */
	public static String getSerialNumber(final ILaunchConfigurationWorkingCopy wc) throws CoreException {
	    return wc.getAttribute("com.fenvavio.ctrlcenter.serialNumber", "");
	}

	/** Try to find a unique match for last used emulator using its launch config and serial number
	 *
	 * @param launchConfig
	 * @param emulators
	 * @return the single matching emulator, or null if there were no matching emulators,
	 *          or multiple matching emulators
	 * @throws CoreException
	 */
	private IEmus selectEmuBySerialNumber(final ILaunchConfiguration launchConfig, final IEmus[] emulators) throws CoreException {
	    Reporter.trace(Activator.getDefault().getPluginID(), "Trying to match probe by serial number");
	    String savedSerial = launchConfig.getAttribute("com.fenvavio.ctrlcenter.serialNumber", "");
	    if(savedSerial.isEmpty()) {
	        Reporter.trace(Activator.getDefault().getPluginID(), " no serial number saved in launch config");
	        return null;
	    }
	    Reporter.trace(Activator.getDefault().getPluginID(), " last used serial = '"+savedSerial+"'");

	    List<IEmus> matches = new ArrayList<IEmus>(emulators.length);

	    for(int i = 0; i < emulators.length; i++) {
	        IEmus emulator = emulators[i];
	        String serialIdentifier = buildSerialNumberIdentifier(emulator);
	        Reporter.trace(Activator.getDefault().getPluginID(), " checking "+emulator.getEmulatorName()+": serial='"+serialIdentifier+"'");
	        // Compares the composite identifier from buildSerialNumberIdentifier, not a bare
	        // hardware serial.
	        if(savedSerial.equals(serialIdentifier) || savedSerial.equals(TargetDiscovery.MATCH_ANY_SERIAL)) {
	            Reporter.trace(Activator.getDefault().getPluginID(), " successful match.");
	            matches.add(emulator);
	        }
	    }
	    // More than one match counts as no match, so the caller goes on to the delegate or the
	    // dialog rather than guessing.
	    switch(matches.size()) {
	    case 0:
            Reporter.trace(Activator.getDefault().getPluginID(), " No matches found.");
            return null;
	    case 1:
	        return matches.get(0);
	    default:
            Reporter.trace(Activator.getDefault().getPluginID(), " Multiple matches found for '"+savedSerial+"'");
            return null;
	    }
	}

	/** Build a serial number identifier from an IEmu. Used to match one emulator from a list
	 *
	 * @param emu
	 * @return A non-null string
	 */
	public static String buildSerialNumberIdentifier(IEmus emu) {
		// Example: emulator name "E", manufacturer "M", name "N" and an empty shortname give
		// "EMNUNKNOWN_SERIAL". The parts are joined with no separator.
		String shortName = emu.getShortname();
		if(emu.getShortname() == null || emu.getShortname().isEmpty()) shortName = "UNKNOWN_SERIAL";
		return emu.getEmulatorName()+emu.getManufacturer()+emu.getName()+shortName;
	}

	/**
	 * With no launch configuration and selectFirst false, this path always leads to the dialog.
	 */
	public void probeDiscovery(final IProgressMonitor subMon, final boolean hasLaunchTerminator) {
	    probeDiscovery(null, subMon, hasLaunchTerminator);
	}

	/**
	 * The dialog runs inside a SafeUIJob; its result comes back through a one-element array
	 * because the anonymous class can capture only final locals. It is null if the UI part never
	 * set it.
	 */
	private IDebugProbe promptForEmulators(final String emuDetails, final IEmus [] emus, final boolean showSaveState,
		boolean hideSearchAllButton, final ILaunchConfiguration launchConfiguration, final boolean hasLaunchTerminator){

		final IDebugProbe[] result = new IDebugProbe[1];
		SafeUIJob job = new SafeUIJob() {
			public int doUIBit() {
				result[0] = showEmulatorsDialog(getShell(), emuDetails, emus, showSaveState, hideSearchAllButton,
				        launchConfiguration, hasLaunchTerminator);
				return IStatus.OK;
			}
		};

	    job.setUser(false);
	    job.setSystem(true);
	    job.run();

		return result[0];
	}

	/**
	 * Updates only the provider, not the forceJtag field. Building the provider here may run probe
	 * discovery with a prompt.
	 */
	public void setForceJtag(boolean forceJtag) {
		getJtagDiscovery().setForceJtag(forceJtag); //we lazy load, this will force it to be constructed
	}

	/**
	 * Under debug automation the dialog is never opened, and null is returned. Otherwise the probe
	 * is returned only when the dialog ends with OK; any other close gives null, which makes
	 * probeDiscovery cancel if nothing was selected before.
	 */
	private IDebugProbe showEmulatorsDialog(final Shell parentShell, final String emuDetails,
	    final IEmus[] emulators, final boolean showSaveState, boolean hideSearchAllButton,
	    ILaunchConfiguration launchConfiguration, final boolean hasLaunchTerminator) {

		final ProbesDialog dialog = new EmulatorsDialogFactory().createDialog(project, parentShell, emulators, emuDetails,
		        showSaveState, hideSearchAllButton, launchConfiguration, hasLaunchTerminator);
		if(!AutomationPreferences.isDebugAutomated()) {
		    int answer = dialog.open();
		    if(answer == Window.OK) {
                return dialog.getResult();
		    }
		}
		return null;
	}

	public String getEmulatorManufacturer() {
		if(getSelectedEmulator() == null) {
			return new String();
		}

		return getSelectedEmulator().getManufacturer();
	}
}

/*
 * Supplies the default Redlink probe data: USB VID/PID pairs for the DFU and booted states, the
 * stub executable and its wire parameter, a startup-script flash option and the choice of boot
 * image. getImageName scans for image files that match a regex held in the preferences and keeps
 * the highest version. shouldBeBooted decides from stored preferences or asks the user on the UI
 * thread. isSuitableFor rejects low-voltage parts and otherwise accepts any vendor.
 */
package com.fenvavio.debugcommon.emulator.common;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.IRedlinkData;
import com.fenvavio.debugcommon.emulator.common.vidpid.VidPid;
import com.fenvavio.debugcommon.interfaces.IEmuFlashCallback;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.GadgetFilenameOnlyBrowse;
import com.fenvavio.utils.dialogs.GadgetGroup;
import com.fenvavio.utils.general.Utils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;

/**
 * Default implementation of the IRedlinkData interface
 *
 */
public class RedlinkData implements IRedlinkData {

	private final int REDLINK_DFU_VID = 0x1fc9;              // FIXME We really don't want any magic numbers
	private final int REDLINK_DFU_PID = 0x000c;
	private final int REDLINK_BOOTED_VID = 0x21bd;
	private final int REDLINK_BOOTED_PID = 0x0006;
	private final int CMSIS_DAP_BOOTED_VID = 0x1fc9;
	private final int CMSIS_DAP_BOOTED_PID = 0x0090;
	public static final String REDLINK_PROBE_NAME = "LPC-Link2 debug probe";

	private final String REDLINK_DRIVER_EXE = "crt_emu_cm_redlink";
	private final String REDLINK_DRIVER_PARAMETERS = "-wire=redlink";
	public static final String REDLINK_BOOT_IMAGE_REGEX = "(?i)LPC43.._Redlink_V([0-9]+_[0-9]+).bin.hdr";
	public static final String REDLINK_BOOT_IMAGE_REGEX_NON_BRIDGED = "(?i)LPC43.._Redlink_NB_V([0-9]+_[0-9]+).bin.hdr";
	public static final String REDLINK_BOOT_IMAGE_REGEX_CMSIS = "(?i)LPC43.._CMSIS_DAP_V([0-9]+_[0-9]+).bin.hdr";
	public static final String REDLINK_BOOT_IMAGE_REGEX_CMSIS_NON_BRIDGED = "(?i)LPC43.._CMSIS_DAP_NB_V([0-9]+_[0-9]+).bin.hdr";
	public static final String REDLINK_BOOT_IMAGE_REGEX_CMSIS_VCOM_BRIDGED = "(?i)LPC43.._CMSIS_DAP_SER_V([0-9]+_[0-9]+).bin.hdr";
	private final String REDLINK_DRIVER_PATTERN = ".*";  // Matches any vendor
	private final String REDLINK_STUB_TITLE = "Redlink";
	private static final String ID_STARTUP_SCRIPT = "StartupScript";    //$NON-NLS-1$
	
	
	private final String name;
	private final String parameter;
	private final String exeName;
	private final Pattern driverPattern = Pattern.compile(REDLINK_DRIVER_PATTERN);
	private final VidPid[] bootedVidPids;
	private final VidPid dfuVidPid;
	
	public RedlinkData() {
		name = 		REDLINK_STUB_TITLE;
		parameter = REDLINK_DRIVER_PARAMETERS;
		exeName = 	REDLINK_DRIVER_EXE;
		// Two booted pairs are accepted; getBootedVidPid returns this same array instance on every
		// call.
		bootedVidPids = new VidPid[] {new VidPid(REDLINK_BOOTED_VID, REDLINK_BOOTED_PID), new VidPid(CMSIS_DAP_BOOTED_VID, CMSIS_DAP_BOOTED_PID)}; 
		dfuVidPid = new VidPid(REDLINK_DFU_VID, REDLINK_DFU_PID);
	}
	@Override
	public VidPid[] getBootedVidPid() {
		return bootedVidPids;
	}

	@Override
	public String getBootPicture() {
		return null;
	}

	@Override
	public VidPid getDfuVidPid() {
		return dfuVidPid;
	}

	@Override
	public String getImageName() {
		// The preference regex must capture the version in group 1, for example "2_1", because the
		// loop below reads m.group(1).
		File[] possibleImages = Utils.findFilesInDirs(getBootImageRegex(), false);
		String imageName = null;
		
		// Starts empty, so the first unparsable version that compares greater than "" is taken in
		// the fallback path.
		String highestVersion = new String();  // Used if can't parse
		int highestMajor = 0;
		int highestMinor = 0;
		for(File possibleImage:possibleImages) {
			Pattern p = Pattern.compile(getBootImageRegex());
			Matcher m = p.matcher(possibleImage.getName());
			if(m.matches()) {
				String ver = m.group(1);
				// Splits on underscore or dot, so "2_1" gives major 2 and minor 1.
				String[] parts = ver.split("[_\\.]");
				try {
					int major = Integer.parseInt(parts[0]);
					int minor = Integer.parseInt(parts[1]);
					// Trace: files V1_9, V2_1, V2_3 give 1.9 (1 > 0), then 2.1 (2 > 1), then 2.3
					// (same major, 3 > 1). A file with a version equal to the current best never
					// replaces it.
					if(major > highestMajor) {
						highestMajor = major;
						highestMinor = minor;
						imageName = possibleImage.getName();
					} else if((major == highestMajor) && (minor > highestMinor)) {
						highestMajor = major;
						highestMinor = minor;
						imageName = possibleImage.getName();
					}
				} catch (Exception e) {
					// A part that is not a decimal number, or a version without a minor part, falls
					// back to comparing the version text lexicographically against highestVersion.
					if(ver.compareTo(highestVersion) > 0) {
						highestVersion = ver;
						imageName = possibleImage.getName();
					}
				}	
			}
		}
		
		// null when no file matches.
		return imageName;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getParameter(IJtagDiscovery.ConnectionType connectionType, IJtagDiscovery.WireType wireType) {
		// A null wire gives "-wire=redlink", JTAG gives "-wire=redlinkjtag", and any other wire
		// type appends nothing.
		if (wireType == null) {
			return parameter;
		} else {
			return parameter.concat(wireType.isJtag() ? "jtag" : ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public String[] getStubDebugOptions() {
		return new String[] {"${-StartupScript=+startup.script:$null} "};
	}

	@Override
	public String getStubExeName() {
		return exeName;
	}

	@Override
	public String getStubFlashOptions(String commandLine,
			GadgetData[] gadgetData, IEmuFlashCallback callback) {
		// There are some... need the startup script.
		if(gadgetData != null) {
			// ID_STARTUP_SCRIPT ties this lookup to the browse gadget created in
			// getStubFlashOptionsUI; a null gadgetData leaves the command line unchanged.
			GadgetData browse = GadgetData.findName(ID_STARTUP_SCRIPT, gadgetData);
			commandLine = commandLine.concat(String.format(" -StartupScript=%s", browse.getValue()));
		}
		return commandLine;
	}

	@Override
	public GadgetData[] getStubFlashOptionsUI(GadgetData[] data, IEmuFlashCallback callback) {
		// The scripts directory appears in the prompt text and is also passed to the browse
		// gadget, which filters for *.crs files.
		String scriptDir = Utils.getScriptsHome().toPortableString();
		GadgetData[] newData = new GadgetData[] {		
				new GadgetGroup(String.format("%s specific options", REDLINK_STUB_TITLE)),
				new GadgetFilenameOnlyBrowse(ID_STARTUP_SCRIPT, "Startup script", String.format("Select startup script, which MUST be located in the directory %s", scriptDir), new String[] {"*.crs"}, "", scriptDir),
				new GadgetGroup()
		};
		return GadgetData.mergeGadgets(data, newData);
	}

	@Override
	public boolean isSuitableFor(String proc, String vendor, String part) {
		// RedLink is not offered for low-voltage parts
		boolean matches = true;

		// With a null vendor, isLowVoltagePart returns false and matcher(null) throws
		// NullPointerException; the catch then leaves matches at its initial true.
		try {
		if(LowVoltagePart.isLowVoltagePart(proc, vendor, part)) {
			// LPC11xxLV parts
			matches = false; 
		} else {
			// REDLINK_DRIVER_PATTERN is ".*", so any non-null vendor matches.
			matches = driverPattern.matcher(vendor).matches();
		}
		} catch(Exception e) {
			// FIXME something went wrong!
		}
		return matches;
	}

	@Override
	public int optionSupported(String option) {
		// Supports none...
		return 0;
	}

	@Override
	public boolean shouldBeBooted() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		boolean boot = store.getBoolean("redlink_boot_state");	
		boolean askToBoot = store.getBoolean("redlink_ask_to_boot");	
		// While asking is turned off, the stored boot state is returned without any UI.
		if(!askToBoot) {
			return boot;
		}
		// A one-element array lets the anonymous Runnable write the answer, since captured locals
		// must be effectively final. syncExec blocks until run finishes, so the value is set
		// before the return below.
		final boolean[] shallBoot = new boolean[1];
		// We ought to ask...
		Display.getDefault().syncExec(new Runnable() {
			
			@Override
			public void run() {
				MessageDialogWithToggle dlg = MessageDialogWithToggle.openYesNoQuestion(
						Display.getDefault().getActiveShell(), 
						String.format("Boot %s?", REDLINK_STUB_TITLE), 
						String.format("Found USB Device with Vid=0x%04x, Pid=0x%04x.\nBoot this device?", dfuVidPid.getVid(), dfuVidPid.getPid()), 
						"Remember my decision (for this workspace)", 
						false, 
						null,
						null);
				// Any other return code leaves shallBoot[0] at its default false.
				switch(dlg.getReturnCode()) {
				case IDialogConstants.YES_ID:
					shallBoot[0] = true;
					break;
				case IDialogConstants.NO_ID:
				case IDialogConstants.CANCEL_ID:
					shallBoot[0] = false;
					break;
				}
				// Ticking the remember box saves the answer and turns asking off, so later calls
				// take the early return with the saved value.
				if(dlg.getToggleState()) {
					// Remember the user's decision
					store.setValue("redlink_boot_state", shallBoot[0]);
					store.setValue("redlink_ask_to_boot", false);
				}
			}
		});
		
		return shallBoot[0];
	}
	
	public String getBootImageRegex() {
		// Read from the preferences on every call, so getImageName always uses the current setting
		// rather than the REDLINK_BOOT_IMAGE_REGEX constants declared above.
		return Activator.getDefault().getPreferenceStore().getString("redlink_boot_image");
	}

}

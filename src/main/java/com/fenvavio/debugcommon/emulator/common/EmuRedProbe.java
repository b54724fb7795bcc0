/*
 * Implements the probe handler for the Red Probe family: it never needs booting, accepts every
 * processor, vendor and part, and supports SWV. The flash options UI adds a wire-speed text field.
 * buildFlashCommandline later finds that field by the same ID and turns its value into a speed
 * switch. initialize must run before getJtagDiscovery, because the JTAG discovery object is built
 * lazily from the stored TargetDiscovery. getStubParameter relies on that object to add a quoted
 * scan-config option to JTAG wire parameters.
 */
package com.fenvavio.debugcommon.emulator.common;

import com.fenvavio.debugcommon.emulator.TargetDiscovery;
import com.fenvavio.debugcommon.interfaces.IEmuFlashCallback;
import com.fenvavio.debugcommon.interfaces.IEmuProbeHandler;
import com.fenvavio.debugcommon.interfaces.IEmus;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;
import com.fenvavio.debugcommon.jtag.JtagDiscovery;
import com.fenvavio.debugcommon.utils.ConnectionDetails;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.GadgetGroup;
import com.fenvavio.utils.dialogs.GadgetText;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;

/**
 * EmulatorProbeHandler for RedProbe only
 */
public class EmuRedProbe implements IEmuProbeHandler {
    @Override
	public boolean bootProbe(IProgressMonitor monitor) throws Exception {
		return true;
	}

	@Override
	public String getName() {
		return "Red Probe Family";
	}

	@Override
	public String getStubExeName() {
		// Holds the basename passed to initialize, so it is null until initialize has run.
		return stubBasename;
	}

	@Override
	public void initialize(TargetDiscovery targetDiscovery, String stubBasename) {
		fTargetDiscovery = targetDiscovery;
		// Clearing the cached JTAG discovery makes the next getJtagDiscovery call build a new one
		// from the new target discovery, rather than reuse one tied to the previous one.
		fJtagDiscovery = null;

		this.stubBasename = stubBasename;
	}

	@Override
	public boolean isEnabled() {
		// Starts true and changes only through setEnabled.
		return enabled;
	}

	@Override
	public boolean requiresBoot() {
		return false;
	}

	@Override
	public void setOption(String option) {
		// don't know what to do
	}
	
	@Override
	public boolean supportsSwv() {
		return true;
	}

	@Override
	public boolean isSuitableFor(String proc, String vendor, String part) {
		// RedProbe should be suitable for everything
		return true;
	}
	
	@Override
	public void setEnabled(boolean enable) {
		enabled = enable;
	}

	@Override
	public String[] getStubDebugOptions() {
		return CommonEmuOptions.getStubOptions();
	}
	
	@Override
	public GadgetData[] getStubFlashOptionsUI(GadgetData[] gadgetData, IEmuFlashCallback callback) {
		// The text field is registered under ID_SPEED so buildFlashCommandline can find its value
		// later; mergeGadgets combines these three entries with the caller's gadgets.
		GadgetData[] newData = new GadgetData[] {		
			new GadgetGroup(String.format("%s Options", getName())),
			new GadgetText(ID_SPEED, SWT.BORDER, "Speed", "Enter SWD/JTAG wire speed. Leave blank for default", "250"),
			new GadgetGroup()
		};
		return GadgetData.mergeGadgets(gadgetData, newData);
	}
	
	@Override
	public String buildFlashCommandline(String commandLine, GadgetData[] gadgetData, IEmuFlashCallback callback) {
		GadgetData speed = GadgetData.findName(ID_SPEED, gadgetData);
		if(speed != null) {
			String val = speed.getValue();
			// A missing or blank speed leaves the command line unchanged; a value such as 1000
			// appends " -s1000 ", with a space on both sides.
			if(val != null && !val.isEmpty()) {
				commandLine = commandLine.concat(String.format(" -s%s ", speed.getValue()));
			}
		}
		return commandLine;
	}

	@Override
	public IEmus[] discoverEmulators(IProgressMonitor monitor) {
		// FIXME We may want to implement this ...
		return null;
	}
	
	@Override
	public IStatus connect(ConnectionDetails details) {
		// FIXME We may want to implement this ...
		return Status.OK_STATUS;
	}

	@Override
	public void close() {
		// FIXME We may want to implement this ...
	}

	@Override
	public IJtagDiscovery getJtagDiscovery() {
		// Built at most once per initialize call; repeated calls return the same object.
		if (fJtagDiscovery == null) {
			fJtagDiscovery = new JtagDiscovery(fTargetDiscovery);
		}
		return fJtagDiscovery;
	}
	
	/**
	 * Return the JTAG scan option for the config file, quoted.
	 * @return the option, or null if there is no config file
	 */
	protected String getJtagConfigOption() {
		// Going through getJtagDiscovery builds the discovery object if needed. A config file at
		// /work/t.cfg yields -scan "/work/t.cfg", and the quotes keep a path containing spaces as
		// one argument.
		File configFile = getJtagDiscovery().getConfigFile();
		if (configFile != null) {
			StringBuilder sb = new StringBuilder();
			String configFilename = configFile.getAbsolutePath();
			sb.append(SCAN);
			sb.append(QUOTE);
			sb.append(configFilename);
			sb.append(QUOTE);
			return sb.toString();
		}
		return null;
	}
	
	@Override
	public String getStubParameter(IJtagDiscovery.ConnectionType connectionType, IJtagDiscovery.WireType wireType) {
		String configOption = ""; //$NON-NLS-1$
		// Only non-discovery connections get the scan option. For a discovery connection, or when
		// there is no config file, configOption stays empty and JTAG gives "-wire=jtag " with a
		// trailing space, while SWD wiring always gives null.
		if (!connectionType.isDiscovery()) {
			String jtagConfigOption = getJtagConfigOption();
			if (jtagConfigOption != null) {
				configOption = jtagConfigOption;
			}
		}		

		// We don't add anything if SWD
		return wireType.isSwd() ? null : String.format("-wire=jtag %s",configOption); //$NON-NLS-1$
	}

	@Override
	public boolean getUniquePersistentSerialNumber() {
		// Returning true makes NonServerEmulators.getUniqueSerialNumber use the emulator's
		// shortname as its serial.
		return true;
	}
	
	protected String stubBasename;
	protected boolean enabled = true;
    
    /**
     * Key shared by the flash UI gadget and the command-line builder; both must use the same
     * string or the speed is never found.
     */
    private static final String ID_SPEED = "id_speed"; //$NON-NLS-1$    

    // Also this main JTAG discovery object
    private IJtagDiscovery fJtagDiscovery = null;

    // Target discovery used to create the JTAG discovery
    private TargetDiscovery fTargetDiscovery = null;
    
    /**
     * SCAN ends in a space so that the opening QUOTE follows it directly when getJtagConfigOption
     * joins them.
     */
    public static final String SCAN = "-scan "; //$NON-NLS-1$
    public static final char QUOTE = '"';

}

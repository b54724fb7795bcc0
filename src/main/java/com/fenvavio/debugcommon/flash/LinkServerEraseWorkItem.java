/*
 * Erase operation for the LinkServer flash path. One enum option chooses between mass erase,
 * sector erase and blank check, and buildSpecifcCommand turns that choice, the target discovery,
 * the vendor package and the launch-configuration overrides into a single stub command line. The
 * choice is read back from options through getValue, so the option must stay registered under
 * ID_ERASE_ALGORITHM.
 */
package com.fenvavio.debugcommon.flash;

import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;
import com.fenvavio.debugcommon.ui.properties.AbstractUIProperty;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class LinkServerEraseWorkItem extends LinkServerFlashWorkItem {

	private static final String title = Messages.LinkServerEraseWorkItem_0;
	/**
	 * The only main option; it defaults to mass erase.
	 */
	private AbstractUIProperty<String> actions;

	protected static final String ID_ERASE_ALGORITHM = "com.nxp.mcuxpresso.flash.erase.algorithm";
	protected static final String ID_ERASE_ALGORITHM_MASSERASE = Messages.LinkServerEraseWorkItem_2; //$NON-NLS-1$
	protected static final String ID_ERASE_ALGORITHM_SECTOR = Messages.LinkServerEraseWorkItem_3; //$NON-NLS-1$
	protected static final String ID_ERASE_ALGORITHM_CHECK = Messages.LinkServerEraseWorkItem_4;//$NON-NLS-1$


	public LinkServerEraseWorkItem(AbstractNXPLaunchConfigHandler handler) {
		super(Messages.LinkServerEraseWorkItem_5, handler);
		ArrayList<String> enums = new ArrayList<String>();
		enums.add(ID_ERASE_ALGORITHM_MASSERASE);
		enums.add(ID_ERASE_ALGORITHM_SECTOR);
		enums.add(ID_ERASE_ALGORITHM_CHECK);
		actions = AbstractUIProperty.createEnum(handler, ID_ERASE_ALGORITHM, "", ID_ERASE_ALGORITHM_MASSERASE, "", enums, SWT.RADIO, 1);
		// Registering the property here lets buildSpecifcCommand find it by id through getValue.
		options.add(actions);
	}

	@Override
	public Control createContent(Composite parent) {
		Composite control = toolkit.createComposite(parent, SWT.NONE);
		control.setLayout(new TableWrapLayout());
		control.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB));
		Composite section = AbstractUIProperty.createSection(control, Messages.LinkServerEraseWorkItem_8, Messages.LinkServerEraseWorkItem_9, 1, toolkit, 1); //$NON-NLS-1$
		actions.create(section);
		// The advanced section is built only in advanced mode and only when advOptions has
		// entries.
		if (handler.isAdvancedOptions() && (advOptions != null) && (! advOptions.isEmpty())){
			section = AbstractUIProperty.createSection(control, Messages.LinkServerProgramWorkItem_22, Messages.LinkServerProgramWorkItem_23, 2, toolkit, 1);
			for(AbstractUIProperty widget : advOptions){
				widget.create(section);
			}
		}
		return control;
	}

	public String getTooltip() {
		return Messages.LinkServerEraseWorkItem_10;
	}

	/**
	 * Always true, so the erase item is always allowed to run.
	 */
	public boolean isComplete() {
		return true;
	}

	public List<? extends AbstractUIProperty> getOptions(){
		return options;
	}

	@Override
	protected String getTitle() {
		return title;
	}

	/**
	 * Example: stub "stub", Sector chosen, emulator index 2, vendor NXP and no chip give "stub
	 * --flash-erase -g --debug 2 -e2 --vendor NXP ", followed by any overrides. Blank check gives
	 * two spaces before --flash-check.
	 */
	@Override
	protected String buildSpecifcCommand(FlashInfo flashInfo){
		StringBuilder sb = new StringBuilder(flashInfo.targetDiscovery.getEmulatorStubName());
		sb.append(SPACE);
		boolean checkBlankAll = (Boolean)getValue(ID_ERASE_ALGORITHM,ID_ERASE_ALGORITHM_CHECK, options);
		// eraseSectors is true only when the Sector choice is selected; that maps to --flash-erase,
		// and mass erase is the fallback when neither check nor sector is selected.
		boolean eraseSectors = (Boolean)getValue(ID_ERASE_ALGORITHM,ID_ERASE_ALGORITHM_SECTOR, options);
		if (checkBlankAll) {
			sb.append(SPACE);
			sb.append("--flash-check");
			sb.append(" ");
			sb.append("--area flash");
		} else {
			if (eraseSectors) {
				sb.append("--flash-erase"); 
			} else {
				sb.append("--flash-mass");
			}
		}
		sb.append(SPACE);
		sb.append("-g");
		sb.append(SPACE);
		sb.append("--debug");
		sb.append(SPACE);
		sb.append("2");
		sb.append(SPACE);

		// add emulator serial number/index if user has specified one
		final int emuNum = flashInfo.targetDiscovery.getEmulatorIndex();
		// An index of 0 or less adds no -e option; otherwise the number follows -e with no space.
		if (emuNum > 0 ) {
			sb.append("-e");
			sb.append(emuNum);
			sb.append(SPACE);
		}

		// targetConfig must be non-null here. Vendor and chip are trimmed and left out when blank.
		String vendor = flashInfo.targetConfig.getVendorPackage().getVendor();
		if( (vendor!=null) && (vendor.trim().length() > 0) ){
			sb.append("--vendor");
			sb.append(SPACE);
			sb.append(vendor.trim());
			sb.append(SPACE);
		}

		String pkg = flashInfo.targetConfig.getVendorPackage().getChip();
		if( (pkg!=null) && (pkg.trim().length() > 0)){
			sb.append("-p");
			sb.append(SPACE);
			sb.append(pkg.trim());
			sb.append(SPACE);
		}

		//Let's add connect script override now
		String connectScript = getConnectScript(handler.getWorkingCopy(),flashInfo.targetConfig);
		if( connectScript != null && !connectScript.trim().isEmpty()){
			sb.append("--ConnectScript");
			sb.append(SPACE);
			sb.append(connectScript);
			sb.append(SPACE);
		}

		boolean vectorCatch = getVectorCatch(handler.getWorkingCopy(),flashInfo.targetConfig);
		if( vectorCatch ){
			// --vc has no trailing space; the reset option that may follow brings its own leading
			// space.
			sb.append("--vc");
		}

		String resetHandling = getFlashResetHandling(handler.getWorkingCopy(),flashInfo.targetConfig);
		// "Default" adds no reset option; any other value is passed trimmed after
		// --flash-driver-reset.
		if( !"Default".equals(resetHandling)){
			sb.append(" --flash-driver-reset");
			sb.append(SPACE);
			sb.append(resetHandling.trim());
			sb.append(SPACE);
		}

		//Add anything we have noted from target
		IJtagDiscovery.WireType wireType = flashInfo.targetDiscovery.isJtagEnabled() ? IJtagDiscovery.WireType.JTAG : IJtagDiscovery.WireType.SWD;
		String emulatorAdditional = flashInfo.targetDiscovery.getStubParameter(IJtagDiscovery.ConnectionType.FLASHING, wireType);
		if( emulatorAdditional != null && !emulatorAdditional.trim().isEmpty() ) {
			sb.append(SPACE);
			sb.append(emulatorAdditional.trim());
		}

		String commandLine = sb.toString();
		// The discovery may rewrite the assembled line; a space is then appended so that user
		// options added verbatim stay separate.
		commandLine = flashInfo.targetDiscovery.postProcessCommandLine(false, commandLine);
		commandLine += " ";

		//Add any additional commands user threw at us
		String extended = getAdditionalOptions(handler.getWorkingCopy(),flashInfo.targetConfig);
		if( extended != null){
			if( !extended.isEmpty()) {
				commandLine += extended;
			}
		}
		return commandLine;
	}

}

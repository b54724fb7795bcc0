/*
 * Finds the emulator stub, runs its info-scan command, and parses the output into a JtagConfig.
 */
package com.fenvavio.debugcommon.jtag;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.emulator.TargetDiscovery;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;
import com.fenvavio.debugcommon.utils.ConnectionDetails;
import com.fenvavio.utils.general.RunCommand;

import org.eclipse.core.runtime.IProgressMonitor;

public class JtagDiscovery extends AbstractJtagDiscovery {

	public static final String SCAN = "-scan ";
	public static final char QUOTE = '"';

	public JtagDiscovery(final TargetDiscovery targetDiscovery) {
		super(targetDiscovery);
	}

	@Override
	protected JtagConfig getCurrent(
		final ConnectionDetails connectionDetails, 
		final IProgressMonitor pm) {
		// When no stub name is known yet, probe discovery runs first; cancelling it returns null
		// instead of a config.
		String stub = this.targetDiscovery.getEmulatorStubName(pm);
		if( stub == null ) {
			this.targetDiscovery.probeDiscovery(pm, true);
			if (pm.isCanceled()) {
				return null;
			}
			stub = this.targetDiscovery.getEmulatorStubName(pm);
		}
		pm.subTask("Scanning JTAG for devices");
		final String additional = this.targetDiscovery.getStubParameter(
				IJtagDiscovery.ConnectionType.DISCOVERY, IJtagDiscovery.WireType.JTAG);
		final int index = this.targetDiscovery.getEmulatorIndex();
		// Builds "<stub> -info-scan <parameters>", and appends " -e2" for emulator index 2; a
		// negative index adds no -e option.
		String command = String.format("%s -info-scan %s", stub, additional);
		if( index >= 0) {
			command = command.concat(String.format(" -e%d", index));
		}
		String output = null;
		try {
			final RunCommand cmd = new RunCommand();
			cmd.setNewlines(true);
			output = cmd.run(command);
		}
		catch (final Exception e) {
			Activator.getDefault().reportException(e);
		}
		return new JtagConfig(output, JtagEntryFactory.getDefault());
	}
}

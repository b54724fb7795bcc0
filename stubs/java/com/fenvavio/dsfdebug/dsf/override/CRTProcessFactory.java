/*
 * Stand-in for the process factory of the product's debugger plug-in (com.fenvavio.dsfdebug), which
 * is not part of this host: it wraps each system process of a launch in the platform's runtime
 * process.
 */
package com.fenvavio.dsfdebug.dsf.override;

import java.util.Map;

import org.eclipse.debug.core.IProcessFactory;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.RuntimeProcess;

public class CRTProcessFactory implements IProcessFactory {

	@Override
	public IProcess newProcess(ILaunch launch, Process process, String label, Map<String, String> attributes) {
		return new RuntimeProcess(launch, process, label, attributes);
	}
}

/*
 * Callback for missing required launch settings: it receives the target element database, the
 * launch configuration and the missing property sets, and returns a boolean.
 */
package com.fenvavio.debugcommon.debugconfig;

import com.fenvavio.config.target.TargetElementDB;

import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.debug.core.ILaunchConfiguration;

public interface IDbgCfgRequiredHandler {
	
	boolean handleMissingRequired(TargetElementDB db,
									ILaunchConfiguration conf,
									ArrayList<Properties> missingPropList);

}

/*
 * Reacts to a debug configuration whose required options have no value; contributed as the
 * requiredHandler class of a com.fenvavio.ctrlcenter.dbgcfg contribution.
 */
package com.fenvavio.config.database.partssupport;

import com.fenvavio.config.target.TargetElementDB;

import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.debug.core.ILaunchConfiguration;

public interface IDbgCfgRequiredHandler {
	/**
	 * @param missingList The properties of each required option without a value
	 * @return true to stop the launch
	 */
	boolean handleMissingRequired(TargetElementDB db, ILaunchConfiguration configuration, ArrayList<Properties> missingList);
}

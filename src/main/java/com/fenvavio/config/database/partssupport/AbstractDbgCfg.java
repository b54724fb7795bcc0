/*
 * A debug configuration contributed to com.fenvavio.ctrlcenter.dbgcfg: the contribution's
 * attributes as debugconfig.DbgCfgExtension reads them, the chip database it belongs to, its id
 * (the extension's simple id, matched against build-configuration ids) and its required-options
 * handler.
 */
package com.fenvavio.config.database.partssupport;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.target.TargetElementDB;
import com.fenvavio.debugcommon.debugconfig.DbgCfgExtension;

import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public abstract class AbstractDbgCfg extends DbgCfgExtension {
	private final IConfigurationElement element;

	protected AbstractDbgCfg(IConfigurationElement element) {
		super(element);
		this.element = element;
	}

	/**
	 * @return The class of the chip database this configuration is for
	 */
	public abstract Class<?> getDbClass();

	/**
	 * @return The contribution's simple extension id, or else its name
	 */
	public String getId() {
		String id = element.getDeclaringExtension().getSimpleIdentifier();
		return id != null ? id : String.valueOf(getName());
	}

	/**
	 * Adapts the launch configuration to this debug configuration for the target; the
	 * contributed configurations carry everything in their XML and need nothing here.
	 */
	public void adaptConfig(TargetConfig targetConfig, ILaunchConfigurationWorkingCopy wc) throws CoreException {
	}

	/**
	 * @return The contributed handler's answer (true stops the launch); false without a handler
	 */
	public boolean invokeRequiredHandler(TargetElementDB db, ILaunchConfiguration configuration, ArrayList<Properties> missingList) {
		try {
			Object handler = element.createExecutableExtension("requiredHandler"); //$NON-NLS-1$
			return ((IDbgCfgRequiredHandler) handler).handleMissingRequired(db, configuration, missingList);
		} catch (CoreException | ClassCastException e) {
			return false;
		}
	}
}

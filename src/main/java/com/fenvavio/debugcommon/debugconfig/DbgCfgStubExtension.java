/*
 * Reads every contribution to the com.fenvavio.ctrlcenter.stubcfg extension point into a pair of
 * pattern and parameter, keeping registry order and, unlike DbgCfgExtension, dropping no entry.
 * Either value is null when its attribute is absent.
 */
package com.fenvavio.debugcommon.debugconfig;

import java.util.ArrayList;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class DbgCfgStubExtension
{
	/**
	 * Returns an empty array when nothing is contributed.
	 */
	public static DbgCfgStubExtension[] getEntries() 
	{
		ArrayList<DbgCfgStubExtension> list = new ArrayList<DbgCfgStubExtension>();
		IExtensionRegistry reg = Platform.getExtensionRegistry();
		IConfigurationElement[] extensions = reg.getConfigurationElementsFor(EXTENSION_ID);
		for (IConfigurationElement element:extensions) 
		{
			DbgCfgStubExtension dce = new DbgCfgStubExtension(element);
			list.add(dce);
		}
		DbgCfgStubExtension[] cfgEntries = new DbgCfgStubExtension[list.size()];
		list.toArray(cfgEntries);
		return cfgEntries;
	}

	public DbgCfgStubExtension(IConfigurationElement element) 
	{
		pattern = element.getAttribute(ATTRIBUTE_PATTERN);
		param = element.getAttribute(ATTRIBUTE_PARAM);
	}

	public String getPattern() 
	{
		return pattern;
	}

	public String getParam() 
	{
		return param;
	}
    
    private static final String EXTENSION_ID = "com.fenvavio.ctrlcenter.stubcfg";
    private static final String ATTRIBUTE_PATTERN = "pattern";
    private static final String ATTRIBUTE_PARAM = "param";

    /**
     * Package-visible and not final, so code in this package can change them after construction.
     */
    String pattern;
    String param;
}

/*
 * Reads each contribution to the com.fenvavio.ctrlcenter.dbgcfg extension point into an object holding
 * its vendor, chip, processor and multicore patterns, its product include and exclude patterns,
 * its version bounds, its debug connection and the document it points to. getEntries builds the
 * list in registry order and moves generic-vendor entries to the end. Callers test an entry with
 * matchesVersion and the getters, then resolve its document with getHrefAsUrl through the
 * declaring extension's bundle.
 */
package com.fenvavio.debugcommon.debugconfig;

import com.fenvavio.config.target.TargetElementDB;
import com.fenvavio.debugcommon.Activator;
import com.fenvavio.utils.general.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class DbgCfgExtension 
{
	public enum DebugConnection
	{
		SWD,
		JTAG,
		SWD_JTAG,
		UNKNOWN;
	}

	/**
	 * Entries whose vendor, processor, chip and name are all absent are dropped. Entries whose
	 * vendor is the match-everything pattern go into a separate list that is appended after the
	 * specific ones, so a search that takes the first hit prefers a vendor-specific entry.
	 */
	public static DbgCfgExtension[] getEntries() 
	{
		ArrayList<DbgCfgExtension> list = new ArrayList<DbgCfgExtension>();
		IExtensionRegistry reg = Platform.getExtensionRegistry();
		ArrayList<DbgCfgExtension> dceGeneric = new ArrayList<DbgCfgExtension>();
		IConfigurationElement[] extensions = reg.getConfigurationElementsFor(EXTENSION_ID);
		// Ensure generic entries are added last
		for (IConfigurationElement element:extensions) 
		{
			DbgCfgExtension dce = new DbgCfgExtension(element);
			if (!dce.isNull()) 
			{
				if (dce.isGenericVendor())
					dceGeneric.add(dce);
				else
					list.add(dce);
			}
		}
		list.addAll(dceGeneric);
		DbgCfgExtension[] cfgEntries = new DbgCfgExtension[list.size()];
		list.toArray(cfgEntries);
		return cfgEntries;
	}

	public DbgCfgExtension(IConfigurationElement element) 
	{
		vendor = element.getAttribute(ATTRIBUTE_VENDOR);
		name = element.getAttribute(ATTRIBUTE_NAME);
		href = element.getAttribute(ATTRIBUTE_HREF);
		proc = element.getAttribute(ATTRIBUTE_PROC);
		chip = element.getAttribute(ATTRIBUTE_CHIP);
		multicoreConfig = element.getAttribute(ATTRIBUTE_MULTICORE_CONFIG);
		String versionText = element.getAttribute(ATTRIBUTE_VERSION_MIN);
		// An absent bound stays null and means unbounded; text that is not a valid OSGi version
		// makes the Version constructor throw, so the entry is not created.
		versionMin = versionText == null ? null : new Version(versionText);
		versionText = element.getAttribute(ATTRIBUTE_VERSION_MAX);
		versionMax = versionText == null ? null : new Version(versionText);
		productInclude = element.getAttribute(ATTRIBUTE_PRODUCT_INCLUDE);
		productExclude = element.getAttribute(ATTRIBUTE_PRODUCT_EXCLUDE);
		// Any failure to create the handler leaves it null, and invokeRequiredHandler then returns
		// false.
		try { requiredHandler = (IDbgCfgRequiredHandler) element.createExecutableExtension(ATTRIBUTE_REQUIRED_HANDLER); } catch(CoreException | ClassCastException e) {}
		DebugConnection con = DebugConnection.SWD; // Default when the attribute is absent or unrecognised
		String dbg = element.getAttribute(ATTRIBUTE_DEBUG_CONNECTION);
		// Values are compared ignoring case, and the combined form is accepted in either order but
		// without spaces: "SWD,JTAG" gives SWD_JTAG, while "swd, jtag" keeps the SWD default.
		if ("jtag".equalsIgnoreCase(dbg))
		{
			con = DebugConnection.JTAG;
		}
		else if ("swd".equalsIgnoreCase(dbg))
		{
			con = DebugConnection.SWD;
		}
		else if ("swd,jtag".equalsIgnoreCase(dbg) || "jtag,swd".equalsIgnoreCase(dbg))
		{
			con = DebugConnection.SWD_JTAG;
		}
		debugConnection = con;
		// Kept so that getHrefAsUrl can find the contributing bundle.
		extension = element.getDeclaringExtension();
	}

	public boolean isNull() 
	{
		if (vendor == null && proc == null && chip == null && name == null)
			return true;
		else
			return false;
	}
	
	public boolean isGenericVendor() 
	{
		return GENERIC_VENDOR.equals(vendor);
	}
	
	public String toString() 
	{
		return String.format("%s(%s): %s/%s/%s (%s)", getName(), getDebugConnection().toString(), getVendor(), getChip(), getProcessor(), getMulticoreConfig() == null ? "" : getMulticoreConfig());
	}

	public String getChip() 
	{
		return chip;
	}

	/**
	 * Looks up href inside the bundle that declared the extension. If it is not there, it builds a
	 * file URL under the install home's bin directory, e.g. href cfg/x.xml becomes bin/cfg/x.xml
	 * under the install home; it returns null only if that URL cannot be formed.
	 */
	public URL getHrefAsUrl() 
	{
		Bundle bundle = Platform.getBundle(extension.getNamespaceIdentifier());
		URL entry = bundle.getEntry(href);
		if (entry == null) {
			// Not in the bundle: fall back to the bin directory of the install home
			try {
				entry = Utils.getInstallHome().append("bin/").append(href).toFile().toURI().toURL();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return entry;
	}

	public String getName() 
	{
		return name;
	}

	public String getProcessor() 
	{
		return proc;
	}

	public String getVendor() 
	{
		return vendor;
	}
	
	public boolean invokeRequiredHandler(TargetElementDB db, ILaunchConfiguration configuration, ArrayList<Properties> missingList)
	{
		if (requiredHandler != null)
			return requiredHandler.handleMissingRequired(db, configuration, missingList);
		else
			return false;
	}
	
	public String getProductInclude() 
	{
		return productInclude;
	}

	public String getProductExclude() 
	{
		return productExclude;
	}

	public String getMulticoreConfig() 
	{
		return multicoreConfig;
	}

	public DebugConnection getDebugConnection() 
	{
		return debugConnection;
	}

	
	/**
	 * Takes an x.y.z group from the product version text, e.g. "Release 9.2.1" gives 9.2.1; text
	 * with no such group is compared using this plugin's own bundle version instead. Both bounds
	 * are inclusive and a null bound always passes, so an entry with neither bound matches every
	 * version.
	 */
	public boolean matchesVersion(String version)
	{
		// A null version fails this assertion rather than matching.
		Assert.isNotNull(version);
		Version parsed = null;
		Matcher m = VERSION_PATTERN.matcher(version);
		if (m.matches())
			parsed = new Version(m.group(1));
		else
			parsed = Activator.getDefault().getBundle().getVersion();
		boolean greaterEqualMin = versionMin == null ? true : parsed.compareTo(versionMin) >= 0;
		boolean lessEqualMax = versionMax == null ? true : parsed.compareTo(versionMax) <= 0;
		if (!greaterEqualMin || !lessEqualMax)
			return false;
		return true;
	}
	
    /**
     * The whole string must match, so the x.y.z may sit anywhere with any text around it.
     */
    private static final Pattern VERSION_PATTERN=Pattern.compile(".*?([0-9]+\\.[0-9]+\\.[0-9]+).*");
    
    private static final String EXTENSION_ID = "com.fenvavio.ctrlcenter.dbgcfg";
    private static final String ATTRIBUTE_VENDOR = "vendor";
    private static final String ATTRIBUTE_NAME = "name";
    private static final String ATTRIBUTE_HREF = "href";
    private static final String ATTRIBUTE_PROC = "processor";
    private static final String ATTRIBUTE_MULTICORE_CONFIG = "multicoreConfig";
    private static final String ATTRIBUTE_DEBUG_CONNECTION = "debug_connection";
    private static final String ATTRIBUTE_VERSION_MIN = "version_min";
    private static final String ATTRIBUTE_VERSION_MAX = "version_max";
    private static final String ATTRIBUTE_REQUIRED_HANDLER = "requiredHandler";
    private static final String ATTRIBUTE_CHIP = "chip";
    private static final String ATTRIBUTE_PRODUCT_INCLUDE = "productInclude";
    private static final String ATTRIBUTE_PRODUCT_EXCLUDE = "productExclude";
    /**
     * As a regex this matches any vendor name; entries that use it are sorted last by getEntries.
     */
    private static final String GENERIC_VENDOR = ".*";

    private final String vendor;
    private final String name;
    private final String href;
    private final String proc;
    private final String chip;
    private final String productInclude;
    private final String productExclude;
    private final String multicoreConfig;
    private final Version versionMin;
    private final Version versionMax;
	private final IExtension extension;
	/**
	 * Not final because it is assigned inside the constructor's try block.
	 */
	private IDbgCfgRequiredHandler requiredHandler;
	private final DebugConnection debugConnection;
}

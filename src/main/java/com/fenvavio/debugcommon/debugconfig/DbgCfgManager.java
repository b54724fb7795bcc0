/*
 * Finds which debug configuration applies to a target and loads it. Every lookup scans the list
 * from PartSupportConfiguration and keeps a configuration only when its database class fits,
 * productMatches accepts the running product and version, and vendorProcessorMatches accepts the
 * vendor, chip, processor and multicore values. Each stored value is a regex tested with
 * patternMatch. getDB chains these steps: it takes the default name, resolves its URL and parses
 * that document into a TargetElementDB.
 */
package com.fenvavio.debugcommon.debugconfig;

import com.fenvavio.advproject.ChipVendorDatabase;
import com.fenvavio.config.database.ChipVendor;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.partssupport.AbstractDbgCfg;
import com.fenvavio.config.database.partssupport.PartSupportConfiguration;
import com.fenvavio.config.target.TargetElementDB;
import com.fenvavio.debugcommon.Activator;
import com.fenvavio.utils.config.ProductConfiguration;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.xmlparser.XMLParser;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.debug.core.ILaunchConfiguration;

public class DbgCfgManager extends XMLParser {
	private static DbgCfgManager singleton = null;

	/**
	 * Created on the first call and reused afterwards.
	 */
	public static DbgCfgManager getDefault() {
		if (singleton == null) {
			singleton = new DbgCfgManager();
		}
		return singleton;
	}

	@Override
	public void dispose() {
	}

	public TargetElementDB getDB(TargetConfig targetConfig) {
		// A null target is replaced by a default TargetConfig, so the lookups below still have
		// values to match.
		if (targetConfig == null) {
			targetConfig = new TargetConfig();
		}
		String vendor = targetConfig.getVendorPackage().getVendor();
		String pkg = targetConfig.getVendorPackage().getChip();
		String proc = targetConfig.getProcessor();
		// Passing null for multicore lets any multicore pattern match.
		String[] configs = getDebugConfigNames(vendor, pkg, proc, null);
		if (configs.length == 0) {
			Reporter.reportError(ProductConfiguration.getProductName(true), String.format("No debug configurations found for %s %s (%s).\nIs it supported in %s?", vendor, pkg, proc, ProductConfiguration.getProductName(true)));
			return null;
		}
		// Index 0 holds the first matching configuration, as arranged by getDebugConfigNames.
		String configName = configs[0];
		URL url = getDebugConfigURL(targetConfig, configName);

		TargetElementDB targetDB = new TargetElementDB();
		targetDB.parseConfig(url, configName, targetConfig);
		return targetDB;
	}
 
	/**
	 * Returns the first configuration, in list order, named configName (any name when it is null)
	 * that passes the database class, product and vendor/processor filters for the target's
	 * vendor, chip, processor and multicore values.
	 */
	private AbstractDbgCfg getDebugConfig(TargetConfig targetConfig, String configName) {
		ChipVendor chip = targetConfig.getVendorPackage();
		String multicoreConfig = targetConfig.getMulticoreConfig();
		String vendor = chip.getVendor();
		String chipName = chip.getChip();
		String processor = targetConfig.getProcessor();
		for (AbstractDbgCfg debugConfig : getDebugConfigs()) {
			if ((configName == null || configName.equals(debugConfig.getName())) && debugConfig.getDbClass().equals(chip.getDb().getClass()) && productMatches(debugConfig) && vendorProcessorMatches(debugConfig, vendor, chipName, processor, multicoreConfig)) {
					return debugConfig;
			}
		}
		return null;
	}

	public String[] getDebugConfigNames(String vendor, String pkg, String processor, String multicoreConfig) {
		ArrayList<String> namelist = new ArrayList<String>();
		String defName = null;
		for (AbstractDbgCfg debugConfig : getDebugConfigs()) {
			// Unlike the other lookups, this one accepts only configurations for
			// ChipVendorDatabase rather than for the class of a given chip's database.
			if (debugConfig.getDbClass().equals(ChipVendorDatabase.class) && productMatches(debugConfig) && vendorProcessorMatches(debugConfig, vendor, pkg, processor, multicoreConfig)) {
				String name = debugConfig.getName();
				if (name != null) {
					namelist.add(name);
					if (defName == null)
						defName = name;
				}
			}
		}
		String[] names = new String[namelist.size()];
		namelist.toArray(names);
		// Example: matches found in the order Beta, alpha, Gamma sort to alpha, Beta, Gamma, and
		// the loop below swaps Beta into slot 0, giving Beta, alpha, Gamma, so the first match
		// always comes first.
		Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
		// Move the first matching (default) configuration to the front
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(defName)) {
				names[i] = names[0];
				names[0] = defName;
				break;
			}
		}
		return names;
	}

	
	/**
	 * Returns every matching configuration in list order, or an empty list when none match.
	 */
	public List<AbstractDbgCfg> getDebugConfig(String vendor, String pkg, String processor, String multicoreConfig, ChipVendor chip) {
		List<AbstractDbgCfg> list = new ArrayList<AbstractDbgCfg>();
		for (AbstractDbgCfg debugConfig : getDebugConfigs()) {
			if (debugConfig.getDbClass().equals(chip.getDb().getClass()) && productMatches(debugConfig) && vendorProcessorMatches(debugConfig, vendor, pkg, processor, multicoreConfig)) {
				list.add(debugConfig);
			}
		}
		return list;
	}

	private AbstractDbgCfg[] getDebugConfigs() {
		return PartSupportConfiguration.getInstance().getConfigurations();
	}

	public URL getDebugConfigURL(TargetConfig targetConfig, String configName) {
		if (targetConfig != null) {
			AbstractDbgCfg dbgcfg = getDebugConfig(targetConfig, configName);
			if (dbgcfg != null) {
				return dbgcfg.getHrefAsUrl();
			}
		}
		return null;
	}

	public boolean invokeRequiredhandler(String configName, TargetElementDB db, ILaunchConfiguration configuration, ArrayList<Properties> missingList, TargetConfig targetConfig) {
		AbstractDbgCfg dbgcfg = getDebugConfig(targetConfig, configName);
		if (dbgcfg != null)
			return dbgcfg.invokeRequiredHandler(db, configuration, missingList);
		return false;
	}

	/**
	 * A null pattern or a null value counts as a match. The pattern is searched for anywhere in
	 * the value, so LPC matches LPC1768; text that is not a valid regex is compared for exact
	 * equality instead.
	 */
	private boolean patternMatch(String pattern, String match) {
		if (pattern == null) {
			return true;
		}
		if (match == null) {
			return true;
		}
		try {
			Pattern p = Pattern.compile(pattern);
			Matcher m = p.matcher(match);
			return m.find();
		} catch (PatternSyntaxException e) {
			return pattern.equals(match);
		}
	}

	private boolean vendorProcessorMatches(AbstractDbgCfg dbgelement, String vendor, String pkg, String proc, String multicoreConfig) {
		// A null vendor accepts every configuration without checking the other fields.
		if (vendor == null) {
			return true;
		}
		// An empty multicore value is treated like null, so it matches any multicore pattern.
		if (multicoreConfig != null && multicoreConfig.isEmpty()) {
			multicoreConfig = null;
		}
		if (patternMatch(dbgelement.getVendor(), vendor)) {
			if (patternMatch(dbgelement.getProcessor(), proc)) {
				if (patternMatch(dbgelement.getChip(), pkg)) {
					if (patternMatch(dbgelement.getMulticoreConfig(), multicoreConfig)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean productMatches(AbstractDbgCfg dbgelement) {
		String version = ProductConfiguration.getVersionString();
		try {
			String inc = dbgelement.getProductInclude();
			String exc = dbgelement.getProductExclude();
			String prod = ProductConfiguration.getProductName();
			if (inc != null && !prod.matches(inc))
				return false;
			if (exc != null && prod.matches(exc))
				return false;
		} catch (Exception e) {
			Activator.getDefault().log("productMatches", e); //$NON-NLS-1$
			return false;
		}
		return dbgelement.matchesVersion(version);
	}
}

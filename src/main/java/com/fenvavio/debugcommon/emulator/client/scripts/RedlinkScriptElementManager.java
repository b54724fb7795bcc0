/*
 * Parses a script XML file with a fresh RedlinkScriptElementFactory, trying a same-named file in
 * the plugin data area when the given path does not exist.
 */
package com.fenvavio.debugcommon.emulator.client.scripts;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.utils.xmlparser.XMLParser;

import java.io.File;

import org.eclipse.core.runtime.IPath;

@SuppressWarnings("restriction")
public class RedlinkScriptElementManager extends XMLParser {

	public Object[] parse(IPath xmlFile) {
		Object[] result = null;

		File f = xmlFile.toFile();

		// If it doesn't exist, fall back to the plugin data location
		if (!f.exists()) {
			f = Activator.getDefault().getPluginDataFile(xmlFile.lastSegment());
		}

		// If we have something, read it in, otherwise return an empty result
		if (f.exists()) {
			// load data
			RedlinkScriptElementFactory factory = new RedlinkScriptElementFactory();
			result = parseXML(f, factory);
		} else {
			// When neither file exists the result is an empty array rather than null.
			result = new Object[0];
		}
		
		return result;
	}

}

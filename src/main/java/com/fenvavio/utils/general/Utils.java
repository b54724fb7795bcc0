/*
 * Static helpers: the product's install location and the programs and data files in its bin
 * folder, and the expansion of ${name} variables.
 */
package com.fenvavio.utils.general;

import java.io.File;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

public class Utils {

	/**
	 * @return ".exe" on Windows, else ""
	 */
	public static String getExeExtension() {
		return Platform.OS_WIN32.equals(Platform.getOS()) ? ".exe" : ""; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return The product's install folder (the platform install location); its bin folder holds
	 *         the product's programs and data files
	 */
	public static IPath getInstallHome() {
		URL url = Platform.getInstallLocation().getURL();
		return new Path(new File(url.getPath()).getAbsolutePath());
	}

	/**
	 * Looks for a program or data file in the product's tool folder, <install>/bin.
	 * @param file The file name
	 * @param executable Whether a program is looked for (both kinds live in bin/)
	 * @return The file, or null when it is not there
	 */
	public static File findInDirs(String file, boolean executable) {
		File found = getInstallHome().append("bin").append(file).toFile(); //$NON-NLS-1$
		return found.isFile() ? found : null;
	}

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}"); //$NON-NLS-1$

	/**
	 * Replaces each ${name} in the text by the value of the pair of that name (a null value by "").
	 * @param vars The pairs; may be null
	 * @param keepUndefined Whether a ${name} without a pair stays as written (else it is removed)
	 */
	public static String replaceVariables(String text, KeyValuePair[] vars, boolean keepUndefined) {
		Matcher m = VARIABLE.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String value = keepUndefined ? m.group() : ""; //$NON-NLS-1$
			if (vars != null) {
				for (KeyValuePair var : vars) {
					if (var.getKey().equals(m.group(1))) {
						value = var.getValue() == null ? "" : var.getValue(); //$NON-NLS-1$
						break;
					}
				}
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}

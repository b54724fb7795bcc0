/*
 * Turns one parsed script element into a name, trimmed parameter names, and exactly one of a
 * builtin name, a script file reference or inline script lines. A builtin outranks a file, and a
 * file outranks inline lines, so only one of those three fields is ever set.
 */
package com.fenvavio.debugcommon.emulator.client.scripts;

import java.util.ArrayList;

public class RedlinkServerScript {
	
	String name;
	String[] params;
	String builtin;
	String[] script;
	String scriptFile;

	public RedlinkServerScript(RedlinkScriptElement rse) {
		this.name = rse.getProperty("name");
		String parameters = rse.getProperty("params");
		if (parameters != null) {
			// For example params="clockSpeed, target" gives clockSpeed and target after trimming.
			this.params = parameters.split(",");
			for (int i = 0; i < params.length; ++i) {
				params[i] = params[i].trim();
			}
		}
		String builtin = rse.getProperty("builtin");
		if (builtin != null) {
			this.builtin = builtin;
		} else {
			String scriptFile = rse.getProperty("file");
			if (scriptFile == null) {
				// Inline lines are the value attribute first, if present, then each child
				// element's characters in document order.
				ArrayList<String> lines = new ArrayList<String>();
				String value = rse.getProperty("value");
				if (value != null) {
					lines.add(value);
				}
				Object[] kids = rse.getChildren();
				for (Object kid : kids) {
					if (kid instanceof RedlinkScriptElement) {
						RedlinkScriptElement lineElement = (RedlinkScriptElement)kid;
						value = lineElement.getProperty("characters");
						lines.add(value);
					}
				}
				this.script = lines.toArray(new String[0]);
			} else {
				this.scriptFile = scriptFile;
			}
		}
	}

	public String getBuiltin() {
		return builtin;
	}

	public String getName() {
		return name;
	}

	public String[] getScript() {
		return script;
	}

	public String[] getParams() {
		return params;
	}

}

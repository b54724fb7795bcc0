/*
 * Parses the scripts XML into element roots, wraps each "script" element in a RedlinkServerScript
 * and keys it by name, then checks three kinds of entry. These are a plain command list, a script
 * whose parameter names are listed and whose lines are filled by variable replacement, and
 * builtins that carry a builtin word but no lines.
 */
package com.fenvavio.debugcommon.emulator.client.scripts;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

import com.fenvavio.utils.general.KeyValuePair;
import com.fenvavio.utils.general.Utils;
import com.fenvavio.utils.xmlparser.AbstractXMLElement;

/**
 * The console's scripts as the page reads them from the shipped bin/redlinkscripts.xml.
 */
class RedlinkServerScriptTest {

	@Test
	void scriptsFileGivesCommandsParametersAndBuiltins() {
		Object[] roots = new RedlinkScriptElementManager().parse(new Path("stubs/bin/redlinkscripts.xml"));
		Map<String, RedlinkServerScript> scripts = new LinkedHashMap<>();
		for (Object o : AbstractXMLElement.findType(roots, "script")) {
			RedlinkServerScript s = new RedlinkServerScript((RedlinkScriptElement) o);
			// A later script with the same name replaces an earlier one, while LinkedHashMap keeps
			// the file's order for the rest.
			scripts.put(s.getName(), s);
		}

		assertArrayEquals(new String[] { "ProbeList" }, scripts.get("List probes").getScript());

		RedlinkServerScript speed = scripts.get("Set wire speed");
		assertArrayEquals(new String[] { "probeIndex", "wireSpeed" }, speed.getParams());
		KeyValuePair[] values = { new KeyValuePair("probeIndex", "1"), new KeyValuePair("wireSpeed", "4000000") };
		String[] lines = speed.getScript();
		// Each line holds the parameter names as variables, and replaceVariables substitutes the
		// pair values, so probeIndex 1 and wireSpeed 4000000 turn the first line into
		// "WireSetSpeed 1 4000000".
		assertEquals("WireSetSpeed 1 4000000", Utils.replaceVariables(lines[0], values, true));
		assertEquals("WireGetSpeed 1", Utils.replaceVariables(lines[1], values, true));

		assertEquals("stop", scripts.get("Stop server").getBuiltin());
		// A builtin entry has no script lines, so getScript gives null rather than an empty array.
		assertNull(scripts.get("Stop server").getScript());
		assertEquals("kill", scripts.get("Kill server").getBuiltin());
		assertEquals("start", scripts.get("Start server").getBuiltin());
	}
}

/*
 * Tests LaunchScriptUtils on launch configurations built by LaunchFixture. Each configuration
 * starts from the generic debug configuration XML, has some attribute text swapped in it, and is
 * wrapped in a proxy launch configuration of project "mcu". The tests then check the variables,
 * wire type and flags read from it. The attribute map is shared with the proxy, so values that
 * LaunchScriptUtils writes back, such as the chosen wire type, can be asserted on the map.
 */
package com.fenvavio.debugcommon.utils;

import static com.fenvavio.debugcommon.utils.LaunchFixture.answer;
import static com.fenvavio.debugcommon.utils.LaunchFixture.attrs;
import static com.fenvavio.debugcommon.utils.LaunchFixture.button;
import static com.fenvavio.debugcommon.utils.LaunchFixture.click;
import static com.fenvavio.debugcommon.utils.LaunchFixture.config;
import static com.fenvavio.debugcommon.utils.LaunchFixture.genericXml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.debugcommon.interfaces.IJtagDiscovery.WireType;
import com.fenvavio.debugcommon.test.IdeExtension;
import com.fenvavio.utils.automation.AutomationPreferences;
import com.fenvavio.utils.general.KeyValuePair;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The launch-script variables of a launch configuration holding the generic debug configuration.
 */
@ExtendWith(IdeExtension.class)
class LaunchScriptUtilsTest {

	/**
	 * The launch attribute under which the chosen wire type is kept.
	 */
	private static final String WIRE_ATTR = "com.fenvavio.ctrlcenter.currentWireType"; //$NON-NLS-1$

	/**
	 * Replacements come in pairs of old and new text; an old text missing from the XML makes
	 * genericXml throw.
	 */
	private static LaunchScriptUtils utils(Map<String, Object> attrs, String... replacements) throws Exception {
		return new LaunchScriptUtils(config(attrs, genericXml(replacements)), false, new NullProgressMonitor());
	}

	@Test
	void variablesSwoWireSpeedAndAttach() throws Exception {
		// Lowers debug.level to 1 so that raising it to the minimum can be checked.
		LaunchScriptUtils lsu = utils(attrs(), "\"debug.level\" value=\"2\"", "\"debug.level\" value=\"1\""); //$NON-NLS-1$ //$NON-NLS-2$
		List<String> keys = Arrays.stream(lsu.getReplacementVars()).map(KeyValuePair::getKey).collect(Collectors.toList());
		// The first five variables come from the MCU settings that LaunchFixture.project writes
		// for "mcu", in this order.
		assertEquals(List.of("vendor", "package", "core", "flash.driver", "extra"), keys.subList(0, 5));
		assertEquals("NXP", lsu.findVariable("vendor").getValue());
		assertEquals("LPC 1768", lsu.findVariable("package").getValue());
		assertEquals("Cortex-M3", lsu.findVariable("core").getValue());
		assertEquals("2", lsu.findVariable("debug.level").getValue()); // raised to the minimum
		assertEquals("cont", lsu.getRunContinue());
		assertTrue(lsu.getSwo());
		assertTrue(lsu.getSwv()); // SWD (the starred default) with SWO
		assertNull(lsu.getWireSpeed()); // blank nullstring
		assertFalse(lsu.isAttachOnly());
		assertFalse(lsu.hasConnectScript());

		// A second configuration with a set wire speed, SWO turned off and attach turned on.
		lsu = utils(attrs(), "\"internal.wirespeed\" value=\"\"", "\"internal.wirespeed\" value=\"4000000\"", //$NON-NLS-1$ //$NON-NLS-2$
				"\"internal.has_swo\" value=\"true\"", "\"internal.has_swo\" value=\"false\"", //$NON-NLS-1$ //$NON-NLS-2$
				"\"attach\" value=\"false\"", "\"attach\" value=\"true\""); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("4000000", lsu.getWireSpeed());
		// With has_swo false, SWV is off even on the default SWD wire.
		assertFalse(lsu.getSwv());
		assertTrue(lsu.isAttachOnly());
	}

	@Test
	void wireTypeFromStarStoredChoiceOrDialog() throws Exception {
		Map<String, Object> attrs = attrs();
		assertEquals(WireType.SWD, utils(attrs).getWireType()); // "SWD*,JTAG"
		// Taking the starred default also stores it in the configuration.
		assertEquals("SWD", attrs.get(WIRE_ATTR));

		// A stored choice takes precedence over the starred default.
		attrs.put(WIRE_ATTR, "JTAG"); //$NON-NLS-1$
		LaunchScriptUtils lsu = utils(attrs);
		assertEquals(WireType.JTAG, lsu.getWireType());
		// JTAG gives no SWV even though this configuration still has SWO.
		assertFalse(lsu.getSwv());

		// no default: the dialog asks, and the answer is kept
		attrs = attrs();
		// Without the star there is no default, so getWireType has to ask.
		lsu = utils(attrs, "SWD*,JTAG", "SWD,JTAG"); //$NON-NLS-1$ //$NON-NLS-2$
		// The watcher must start before getWireType opens the dialog; it polls the shells every
		// 100 ms, 600 times at most, about a minute.
		Thread user = answer("Select SWD or JTAG connection type", shell -> { //$NON-NLS-1$
			click(button(shell, "JTAG")); //$NON-NLS-1$
			click(button(shell, IDialogConstants.OK_LABEL));
		});
		assertEquals(WireType.JTAG, lsu.getWireType());
		// Joining makes sure the answer has run completely before the stored value is checked.
		user.join();
		assertEquals("JTAG", attrs.get(WIRE_ATTR));

		// automated runs take the automation preference, no dialog
		System.setProperty(AutomationPreferences.DEBUG_AUTOMATED, "true"); //$NON-NLS-1$
		try {
			// With the automation property set, no dialog opens; clearing it in the finally keeps
			// later tests asking again.
			assertEquals(WireType.SWD, utils(attrs(), "SWD*,JTAG", "SWD,JTAG").getWireType()); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			System.clearProperty(AutomationPreferences.DEBUG_AUTOMATED);
		}
	}

	@Test
	void noDebugLevelValueNoRunVariableNoTargetConfig() throws Exception {
		Map<String, Object> attrs = attrs();
		// debug.level becomes a nullstring with an empty value, and the run variable is removed
		// completely.
		LaunchScriptUtils lsu = utils(attrs, "\"debug.level\" value=\"2\"", "\"debug.level\" type=\"nullstring\" value=\"\"", //$NON-NLS-1$ //$NON-NLS-2$
				"<var var=\"run\" value=\"cont\" name=\"Run command\"/>", ""); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("NXP", lsu.findVariable("vendor").getValue());
		assertEquals("2", lsu.findVariable("debug.level").getValue()); // raised to the minimum
		// With the run variable gone there is no continue command.
		assertNull(lsu.getRunContinue());

		// The map holds the proxy's live attributes, so this change reaches the lsu already built.
		attrs.put("org.eclipse.cdt.launch.PROJECT_ATTR", "none"); // a project without MCU settings //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(lsu.hasConnectScript());
	}
}

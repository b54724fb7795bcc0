/*
 * Feeds server output lines to the shared factory one at a time and keeps only the entries it
 * returns. It then checks the core name, the additional text and the display position of one
 * entry. That entry is made active, the chain is saved to a temporary file, and the chain is read
 * back through the same factory, so the checked usage position and IR length come from the saved
 * form. It ends with the other line form the factory reads, which has an ID and an IR length.
 */
package com.fenvavio.debugcommon.emulator.common.redlinkserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fenvavio.debugcommon.interfaces.IJtagEntry;
import com.fenvavio.debugcommon.jtag.JtagConfig;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server's CoreList lines become entries; the chosen core, saved and read back, gives the
 * core index the stub is started with.
 */
class RedlinkServerJtagEntryFactoryTest {

	@Test
	void coreListChoiceSavedAndReadBack(@TempDir Path dir) {
		RedlinkServerJtagEntryFactory factory = RedlinkServerJtagEntryFactory.getDefault();
		ArrayList<IJtagEntry> entries = new ArrayList<IJtagEntry>();
		for (String line : new String[] { "TAP 0: 6BA02477 Core 0: M4 APID: 24770011",
				"TAP 0: 6BA02477 Core 1: M0+ APID: 04770041", "TAP 0: 6BA02477 Core 2: M0 APID: unknown *",
				"redlinkserv stand-in" }) {
			IJtagEntry entry = factory.createJtagEntry(line);
			if (entry != null) {
				entries.add(entry);
			}
		}
		// Of the four lines, the core with APID "unknown *" and the line that is not a core line
		// both give null, so only cores 0 and 1 remain.
		assertEquals(2, entries.size());
		IJtagEntry second = entries.get(1);
		assertEquals("Cortex-M0+", second.getCoreName());
		assertEquals("APID:04770041", second.getText(IJtagEntry.TYPE_ADDITIONAL));
		// The display position is the TAP number and not the core number, as the next line shows:
		// TAP 2 with core 1 gives 2.
		assertEquals(0, second.getPosForDisplay()); // the TAP
		assertEquals(2, factory.createJtagEntry("TAP 2: 6BA02477 Core 1: M0+ APID: 04770041").getPosForDisplay());

		JtagConfig chain = new JtagConfig(entries);
		chain.setActive(second);
		File file = dir.resolve("chain.swd").toFile();
		chain.save(file);
		// The reloaded entry is rebuilt by the factory from the saved file, so these checks cover
		// the round trip and not just the object in memory.
		IJtagEntry active = new JtagConfig(file, factory).getActive();
		assertEquals(0x10, active.getPosForUsage());
		assertEquals("4", active.getIRLength());
		// In the IR-length form, "?" followed by other text is refused with null, while a plain
		// number is kept as the string "7".
		assertNull(factory.createJtagEntry("3. ID: 0x1 IR Length: ? junk"));
		assertEquals("7", factory.createJtagEntry("3. ID: 0x1 IR Length: 7").getIRLength());
	}
}

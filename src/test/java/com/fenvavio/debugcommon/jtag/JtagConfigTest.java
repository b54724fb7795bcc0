/*
 * Checks that a JtagConfig read from probe scan text marks the chain ends, flags a device whose IR
 * length is unknown, and accepts the user's IR length and active choice. It also checks that the
 * result saves and reads back unchanged. Equality compares IR lengths, so a fresh scan that still
 * shows "?" matches the saved file only through equalsIgnoreIRLength.
 */
package com.fenvavio.debugcommon.jtag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.debugcommon.interfaces.IJtagEntry;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A scanned chain, completed by the user's choices, is saved and read back as the same chain.
 */
class JtagConfigTest {

	/**
	 * The first line comes before the device count. "?" marks an unknown IR length and a trailing
	 * "*" marks the active device, here the last one, 0x1234.
	 */
	private static final String SCAN = "Probe firmware 1.2\n3 Devices Found:\n"
			+ "0. ID: 0x4BA00477 IR Length: 4\n1. ID: 0x06413041 IR Length: ?\n2. ID: 0x1234 IR Length: 5*\n";

	@Test
	void scanSavedAndReadBack(@TempDir Path dir) {
		JtagConfig scan = new JtagConfig(SCAN, JtagEntryFactory.getDefault());
		assertEquals(3, scan.getDevices());
		assertEquals(0x1234, scan.getActive().getID());
		assertEquals(IJtagEntry.JtagPosition.TDI, scan.getEntries().get(0).getPosition());
		assertEquals(IJtagEntry.JtagPosition.TDO, scan.getEntries().get(2).getPosition());
		assertTrue(scan.requiresIRLength());

		IJtagEntry second = scan.getEntries().get(1);
		// A non-numeric length is refused and leaves the device still needing one; "5" is
		// accepted.
		assertFalse(second.setIrLength("x"));
		assertTrue(second.setIrLength("5"));
		scan.setActive(second);
		assertFalse(scan.requiresIRLength());

		File file = dir.resolve("chain.jtag").toFile();
		assertTrue(scan.save(file));
		JtagConfig saved = new JtagConfig(file, JtagEntryFactory.getDefault());
		// The saved form drops the firmware line and writes 0x06413041 without its leading zero.
		// The "*" moves to device 1, the newly active one.
		assertEquals("3 Devices Found:\n0. ID: 0x4BA00477 IR Length: 4\n1. ID: 0x6413041 IR Length: 5*\n"
				+ "2. ID: 0x1234 IR Length: 5\n", saved.toString());
		assertEquals(scan, saved);
		assertEquals(0x6413041, saved.getActive().getID());
		// A fresh scan of the same chain still says "?": it matches the saved file only ignoring IR lengths
		JtagConfig again = new JtagConfig(SCAN, JtagEntryFactory.getDefault());
		assertFalse(again.equals(saved));
		assertTrue(again.equalsIgnoreIRLength(saved));
	}
}

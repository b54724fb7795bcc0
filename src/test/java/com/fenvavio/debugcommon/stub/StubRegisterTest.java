package com.fenvavio.debugcommon.stub;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.fenvavio.debugcommon.stub.StubRegister.FloatType;

/**
 * Parses a CRLF-joined register dump and checks the group tree, each line's flags and value, and
 * the error line attached to it. It also checks conversions between display formats and back to
 * gdb hex. The format codes are 0 for padded hex, 1 for octal, 2 for binary, 3 for decimal and 10
 * for float; 0x10 shows as 0x00000010, 00000000020, a 32-bit binary string and 16. Negative
 * doubles must survive every integer format, uppercase hex prefixes are stripped, and a register
 * built from a name and value has no prefix.
 */
class StubRegisterTest {

	private static final String DUMP = String.join("\r\n",
			"[]",
			"{r0}R0=0x00000010",
			"-{xpsr}XPSR=0x01000000",
			"[Core]*",
			"?SP=0x20001000",
			"+WO=0x0",
			"!INFO=n/a",
			"R1=16:0x10",
			"S0=0x3f800000",
			"D1=0xbff0000000000000",
			"#Em(12). Bus fault on provided address. 0xE000ED00",
			"xx: an info line");

	@Test
	void parseBuildsGroupsAndRegistersAndAttachesTheError() {
		StubRegister[] top = StubRegister.parse(DUMP);

		// the registers after the leading [] stay top-level
		assertArrayEquals(new String[] { "R0", "XPSR", "Core" }, Arrays.stream(top).map(StubRegister::getName).toArray());
		assertEquals("r0", top[0].getGdbName());
		assertTrue(top[0].isEditable());
		assertTrue(top[1].isReadOnly());
		assertFalse(top[1].isEditable());
		assertEquals("xpsr", top[1].getGdbName());

		StubRegister core = top[2];
		assertTrue(core.isGroup());
		assertTrue(core.isCurrentGroup());
		StubRegister[] regs = core.getChildren();
		assertArrayEquals(new String[] { "SP", "WO", "INFO", "R1", "S0", "D1" }, Arrays.stream(regs).map(StubRegister::getName).toArray());
		assertTrue(regs[0].isVolatile());
		assertTrue(regs[1].isWriteOnly());
		assertTrue(regs[1].isDisabled());
		assertTrue(regs[2].isNotRegister());
		assertEquals("n/a", regs[2].getValue());
		assertEquals("16", regs[3].getAltValue());
		assertEquals("0x10", regs[3].getValue());
		// The raw bits 0x3f800000 read as 1.0 and 0xbff0000000000000 as -1.0.
		assertEquals("1.0", regs[4].getValue());
		assertEquals("-1.0", regs[5].getValue());

		// the (ignorable) error is attached to the last good register only
		StubRegisterException error = assertThrows(StubRegisterException.class, regs[5]::checkError);
		assertTrue(error.getMessage().startsWith("Em(12). Bus fault"));
		// S0 carries no error, because only the register just before the "#" line gets it.
		assertNull(regs[4].error);
		// The lower-case name "r1" finds R1 even though it sits inside the Core group.
		assertEquals(regs[3], StubRegister.findRegister(top, "r1"));
	}

	@Test
	void valuesConvertBetweenFormatsAndBackToGdbHex() {
		assertEquals("0x00000010", StubRegister.formatValue("0x10", 0, FloatType.NONE));
		assertEquals("00000000020", StubRegister.formatValue("0x10", 1, FloatType.NONE));
		assertEquals("0b00000000000000000000000000010000", StubRegister.formatValue("0x10", 2, FloatType.NONE));
		assertEquals("16", StubRegister.formatValue("0x10", 3, FloatType.NONE));
		assertEquals("1.0", StubRegister.formatValue("0x3f800000", 10, FloatType.NONE));
		assertEquals("-1.0", StubRegister.formatValue("0xbff0000000000000", 10, FloatType.DOUBLE));

		assertEquals(16, StubRegister.decodeValue("00000000020", 1, FloatType.NONE));
		assertEquals(16, StubRegister.decodeValue("0b00000000000000000000000000010000", 2, FloatType.NONE));
		assertEquals(16, StubRegister.decodeValue("16", 3, FloatType.NONE));

		// prepareValue returns unpadded hex: octal 20 is 16, which becomes 0x10.
		assertEquals("0x10", StubRegister.prepareValue("R0", "00000000020", 1));
		assertEquals("0x10", StubRegister.prepareValue("R0", "0x00000010", 0));
		assertEquals("0xbf800000", StubRegister.prepareValue("s0", "-1.0", 5));
		assertEquals("0xbff0000000000000", StubRegister.prepareValue("d1", "-1.0", 10));
		// "12z" is not decimal, so it throws instead of producing hex.
		assertThrows(NumberFormatException.class, () -> StubRegister.prepareValue("R0", "12z", 3));
	}

	@Test
	void anUpperCaseHexPrefixIsStripped() {
		assertEquals("0x1f", StubRegister.prepareValue("R0", "0X1F", 0));
	}

	@Test
	void aNegativeDoubleAsShownInEachFormatWritesBack() {
		// The raw bits of a double, shown in each integer format, must convert back to the same
		// 64-bit hex.
		for (int fmt : new int[] { 0, 1, 2, 3 }) {
			String shown = StubRegister.formatValue("0xbff0000000000000", fmt, FloatType.DOUBLE);
			assertEquals("0xbff0000000000000", StubRegister.prepareValue("d0", shown, fmt), shown);
		}
	}

	@Test
	void aRegisterMadeFromNameAndValueHasNoPrefix() throws Exception {
		StubRegister reg = new StubRegister("R0", "0x1");
		assertTrue(reg.isEditable());
		assertFalse(reg.isDisabled());
		assertTrue(reg.toString().contains(",prefix=,"));
	}
}

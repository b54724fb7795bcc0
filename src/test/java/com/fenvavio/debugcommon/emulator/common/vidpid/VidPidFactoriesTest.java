/*
 * The vidpid parsers on the outputs of the tools they read: dfu-util -l (banner versions 0.7, 0.9
 * and 0.11), lsusb, system_profiler SPUSBDataType and wmic.
 */
package com.fenvavio.debugcommon.emulator.common.vidpid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class VidPidFactoriesTest {

	private static final String COPYRIGHT = """

			Copyright 2005-2009 Weston Schmidt, Harald Welte and OpenMoko Inc.
			This program is Free Software and has ABSOLUTELY NO WARRANTY

			""";

	/** Feeds every line to the factory in order, as the probes do, and keeps what it returns */
	private static List<VidPid> parse(IVidPidFactory factory, String output) {
		List<VidPid> found = new ArrayList<>();
		for (String line : output.split("\n")) {
			VidPid vidPid = factory.create(line);
			if (vidPid != null) {
				found.add(vidPid);
			}
		}
		return found;
	}

	private static void assertDfu(String output) {
		List<VidPid> found = parse(new VidPidDfuUtilFactory(), output);
		assertEquals(List.of(new VidPid(0x1fc9, 0x000c)), found);
		assertEquals("2", ((VidPidDfuUtil) found.get(0)).getCfg());
	}

	@Test
	void dfuUtilListingsOfEachLayout() {
		assertDfu("dfu-util 0.7\n" + COPYRIGHT
				+ "Found DFU: [1fc9:000c] devnum=9, cfg=2, intf=0, alt=0, name=\"DFU\"\n");
		assertDfu("dfu-util 0.9\n" + COPYRIGHT
				+ "Found DFU: [1fc9:000c] ver=0100, devnum=9, cfg=2, intf=0, path=\"1-1\", alt=0, name=\"DFU\", serial=\"UNKNOWN\"\n");
		// Two-digit minor versions (0.10 and later) print the 0.9 layout
		assertDfu("dfu-util 0.11\n" + COPYRIGHT
				+ "Found DFU: [1fc9:000c] ver=0100, devnum=9, cfg=2, intf=0, path=\"1-1\", alt=0, name=\"DFU\", serial=\"UNKNOWN\"\n");
	}

	@Test
	void lsusbListing() {
		assertEquals(List.of(new VidPid(0x1fc9, 0x0090), new VidPid(0x1d6b, 0x0002)),
				parse(new VidPidLsusbFactory(), """
						Bus 001 Device 010: ID 1fc9:0090 NXP Semiconductors LPC-LINK2 CMSIS-DAP
						Bus 001 Device 001: ID 1d6b:0002 Linux Foundation 2.0 root hub
						"""));
	}

	@Test
	void systemProfilerListing() {
		// Each pair is complete only once its Vendor ID line has been read
		assertEquals(List.of(new VidPid(0x1fc9, 0x0090), new VidPid(0x0471, 0xdf55)),
				parse(new VidPidSystemProfilerFactory(), """
						USB:

						    USB 2.0 Bus:

						      PCI Device ID: 0x9c31
						      PCI Vendor ID: 0x8086

						        LPC-LINK2 CMSIS-DAP:

						          Product ID: 0x0090
						          Vendor ID: 0x1fc9  (NXP Semiconductors)
						          Version: 1.00

						        LPC-Link:

						          Product ID: 0xdf55
						          Vendor ID: 0x0471  (Philips)
						"""));
	}

	@Test
	void wmicListingSkipsAbsentDevices() {
		assertEquals(List.of(new VidPid(0x1fc9, 0x0090)),
				parse(new VidPidWmicFactory(), """
						DeviceID                                      Present
						USB\\VID_1FC9&PID_0090\\JSAQCQEQ               TRUE
						USB\\VID_0471&PID_DF55\\5&1F4C3AE&0&2          FALSE
						"""));
	}
}

/*
 * Stand-in for the product's usage telemetry service (com.fenvavio.utils.analytics), which is not
 * part of this host: it sends nothing. Each action names the device, its SDK and board and the
 * probe in use.
 */
package com.fenvavio.utils.analytics;

import org.eclipse.debug.core.ILaunch;

public class Analytics {

	public static void actionInstructionTrace(String device, String sdk, String sdkVersion, String boardId, String probeName,
			String probeManufacturer, String probeType, ILaunch launch) {
	}

	public static void actionSWOTrace(String device, String sdk, String sdkVersion, String boardId, String probeName,
			String probeManufacturer, String probeType, ILaunch launch, Object data) {
	}

	public static void actionGlobals(String device, String sdk, String sdkVersion, String boardId, String probeName,
			String probeManufacturer, String probeType, ILaunch launch) {
	}

	public static void actionGlobalsTrace(String device, String sdk, String sdkVersion, String boardId, String probeName,
			String probeManufacturer, String probeType, ILaunch launch) {
	}

	public static void actionGlobalsPlot(String device, String sdk, String sdkVersion, String boardId, String probeName,
			String probeManufacturer, String probeType, ILaunch launch) {
	}

	public static void actionDebug(String device, String sdk, String sdkVersion, String boardId, String probeName,
			String probeManufacturer, String probeType, ILaunch launch) {
	}

	public static void actionPeripherals(String peripheral, String device, String sdk, String sdkVersion, String boardId,
			String probeName, String probeManufacturer, String probeType, ILaunch launch) {
	}

	public static void actionGUIFlash(String device, String sdk, String sdkVersion, String boardId, String probeName,
			String probeManufacturer, String probeType, boolean advanced, String itemName) {
	}
}

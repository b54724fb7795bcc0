/*
 * Holds the string keys for the built-in generic probe settings, each a "generic"-prefixed name.
 */
package com.fenvavio.debugcommon.emulator;

public class IGenericEmuDFUProbeConstants {
	// Generic strings for built-in generic
	final static public String GENERIC_VID = "genericVID";
	final static public String GENERIC_PID = "genericPID";
	final static public String GENERIC_PARAMETER = "genericParameter";
	final static public String GENERIC_STUB_MATCH = "genericStubMatch";
	final static public String GENERIC_VID_PID_SCRIPT = "genericVidpidScript";
	final static public String GENERIC_ENABLED = "genericEnabled";

	/**
	 * One probe image key per host platform, with separate XP and Vista variants for Windows.
	 */
	final static public String GENERIC_PROBE_IMAGE_XP = "genericImageXP";
	final static public String GENERIC_PROBE_IMAGE_VISTA = "genericImageVista";
	final static public String GENERIC_PROBE_IMAGE_LINUX = "genericImageLinux";
	final static public String GENERIC_PROBE_IMAGE_MAC_OS_X = "genericImageMacOSX";

}

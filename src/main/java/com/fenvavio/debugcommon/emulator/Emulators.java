/*
 * XML element class for an emulators list and its emu entries. It is built from a tag name and
 * checked against the supportedElements table through inherited IXMLElement helpers.
 */
package com.fenvavio.debugcommon.emulator;

import com.fenvavio.utils.xmlparser.IXMLElement;

class Emulators extends IXMLElement {
	
	private static final String sTYPE_EMULATORS = "emulators";
	private static final String sTYPE_EMU = "emu";
	
	/**
	 * The positions of the tags here match iT_EMULATORS and iT_EMU (0 and 1), so reordering or
	 * inserting entries breaks that pairing.
	 */
	public static final String[] supportedElements = {
		sTYPE_EMULATORS,
		sTYPE_EMU,
	};
	
	public static final int iT_EMULATORS = 0;
	public static final int iT_EMU = 1;
	
	public static final String sP_VENDOR = "vendor";
	public static final String sP_INDEX = "index";
	public static final String sP_AVAILABLE = "available";
	public static final String sP_DESCRIPTION = "description";
	public static final String sP_SHORTNAME = "shortname";
	public static final String sP_MANU = "manu";
	public static final String sP_IS_CONNECTED = "is_connected";

	protected static final long serialVersionUID = -1;

	public static boolean isSupported(String name) {
		return isSupported(supportedElements, name);
	}

	public Emulators(String tag) {
		super(tag);
	}
	
	@Override
	public int getType() {
		return getType(supportedElements);
	}
	
}

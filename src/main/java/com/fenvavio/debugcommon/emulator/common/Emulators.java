/*
 * Represents elements of the emulators XML description, the <emulators> container and each <emu>
 * entry, with sP_ constants naming the properties that NonServerEmulators reads from an entry.
 */
package com.fenvavio.debugcommon.emulator.common;

import com.fenvavio.utils.xmlparser.AbstractXMLElement;

public class Emulators extends AbstractXMLElement {
	public static final String sP_VENDOR = "vendor"; //$NON-NLS-1$
	public static final String sP_AVAILABLE = "available";
	public static final String sP_MANU = "manu"; //$NON-NLS-1$
	public static final String sP_SHORTNAME = "shortname"; //$NON-NLS-1$
	public static final String sP_DESCRIPTION = "description"; //$NON-NLS-1$
	public static final String sP_INDEX = "index"; //$NON-NLS-1$
	public static final String sP_IS_CONNECTED = "is_connected"; //$NON-NLS-1$

	public static boolean isSupported(String name) {
		return isSupported(supportedElements, name);
	}
	@Override
	public int getType() {
		return getType(supportedElements);
	}
	public Emulators(String typeString) {
		super(typeString);
	}
	protected static final long serialVersionUID = -1;

	private static final String sTYPE_EMULATORS = "emulators";
	private static final String sTYPE_EMU = "emu";

	/**
	 * isSupported and getType both consult this array. The iT_ constants below equal the positions
	 * of its tag names (emulators 0, emu 1), so reordering the array means renumbering them.
	 */
	public static final String[] supportedElements = {
		sTYPE_EMULATORS, // ...<emulators>...<emulators>...
		sTYPE_EMU, // <emu>...</emu>
	};

	public static final int iT_EMULATORS = 0;
	public static final int iT_EMU = 1;
}

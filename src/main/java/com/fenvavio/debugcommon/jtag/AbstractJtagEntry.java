/*
 * One device of a JTAG scan chain: its position, TAP id, IR length, optional core name and
 * details, and whether it is the active (chosen) device. toString gives the line of the saved
 * configuration file, which JtagEntryFactory.ID_PATTERN reads back.
 */
package com.fenvavio.debugcommon.jtag;

import com.fenvavio.debugcommon.interfaces.IJtagEntry;

public abstract class AbstractJtagEntry implements IJtagEntry {

	private static final String IR_LENGTH_UNKNOWN = "?"; //$NON-NLS-1$

	private final int pos;
	private final long id;
	private final String coreName;
	private String irLength;
	private final String additional;
	private boolean active;
	private final boolean disabled;
	private JtagPosition position = JtagPosition.NORMAL;

	protected AbstractJtagEntry(int pos, long id, String irLength, boolean active) {
		this(pos, id, irLength, null, active, false);
	}

	protected AbstractJtagEntry(int pos, long id, String irLength, String additional, boolean active, boolean disabled) {
		this(pos, id, null, irLength, additional, active, disabled);
	}

	protected AbstractJtagEntry(int pos, long id, String coreName, String irLength, String additional, boolean active, boolean disabled) {
		this.pos = pos;
		this.id = id;
		this.coreName = coreName;
		this.irLength = irLength;
		this.additional = additional;
		this.active = active;
		this.disabled = disabled;
	}

	/**
	 * @param ignoreIRLength Whether the IR length is left out of the comparison
	 * @return 0 when position, id and (unless ignored) IR length are the same
	 */
	@Override
	public int compareTo(IJtagEntry other, boolean ignoreIRLength) {
		int result = this.pos - other.getPosForUsage();
		if (result == 0) {
			result = (this.id == other.getID()) ? 0 : 1;
			if (result == 0 && !ignoreIRLength) {
				result = irLength.compareTo(other.getIRLength());
			}
		}
		return result;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof IJtagEntry) {
			return compareTo((IJtagEntry) other, false) == 0;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id) * 31 + pos;
	}

	@Override
	public boolean getActive() {
		return active;
	}

	@Override
	public long getID() {
		return id;
	}

	@Override
	public String getIRLength() {
		return irLength;
	}

	@Override
	public int getPosForDisplay() {
		return pos;
	}

	@Override
	public int getPosForUsage() {
		return pos;
	}

	@Override
	public JtagPosition getPosition() {
		return position;
	}

	@Override
	public String getAdditional() {
		return additional;
	}

	@Override
	public String getCoreName() {
		return coreName;
	}

	@Override
	public boolean getDisabled() {
		return disabled;
	}

	/**
	 * @return The core name, else the name of the TAP id from jtagProperties.txt, else ""
	 */
	private String getName() {
		String name = coreName != null ? coreName : new JtagId(id).getName(false);
		return name == null ? "" : name; //$NON-NLS-1$
	}

	/**
	 * @return The entry as one line with its name, for example "1. ID: 0x4BA00477 (Cortex-M3) IR Length: 4"
	 */
	@Override
	public String getText() {
		String name = getName();
		return String.format("%d. ID: 0x%X%s IR Length: %s", pos, id, //$NON-NLS-1$
				name.isEmpty() ? "" : String.format(" (%s)", name), irLength); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public String getText(int type) {
		switch (type) {
		case TYPE_POS:
			return Integer.toString(getPosForDisplay());
		case TYPE_ID:
			return String.format("0x%08x", id); //$NON-NLS-1$
		case TYPE_ID_NAME:
			return getName();
		case TYPE_IR_LENGTH:
			return irLength;
		case TYPE_TD:
			switch (position) {
			case TDI:
				return "<--TDI"; //$NON-NLS-1$
			case TDO:
				return "-->TDO"; //$NON-NLS-1$
			default:
				return ""; //$NON-NLS-1$
			}
		case TYPE_ADDITIONAL:
			return additional == null ? "" : additional; //$NON-NLS-1$
		}
		return String.format("Unknown: %d", type); //$NON-NLS-1$
	}

	@Override
	public boolean requiresIRLength() {
		return IR_LENGTH_UNKNOWN.equals(irLength);
	}

	@Override
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * @return false, leaving the IR length as it was, when the text is not a number
	 */
	@Override
	public boolean setIrLength(String irLength) {
		if (irLength == null || !irLength.trim().matches("\\d+")) { //$NON-NLS-1$
			return false;
		}
		this.irLength = irLength.trim();
		return true;
	}

	@Override
	public void setPosition(JtagPosition position) {
		this.position = position;
	}

	/**
	 * @return The line of the configuration file, for example "1. ID: 0x4BA00477 IR Length: 4*" for the active entry
	 */
	@Override
	public String toString() {
		return String.format("%d. ID: 0x%X IR Length: %s%s", pos, id, irLength, active ? "*" : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}

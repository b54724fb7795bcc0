/*
 * Contract for one device found in a JTAG scan chain. An entry has an id, an IR length kept as a
 * string, a chain position and an active flag. It can be compared with or without its name and
 * rendered as text, either whole or by a TYPE_ selector.
 */
package com.fenvavio.debugcommon.interfaces;

public abstract interface IJtagEntry
	{
	/**
	 * Kept as a string because getIRLength and setIrLength work on strings rather than ints.
	 */
	public static final String DEFAULT_IR_LENGTH = "4";	//$NON-NLS-1$
	
	/**
	 * Int selectors numbered 0 to 5. getText(int) is the only shown method that takes an int type.
	 */
	public static final int TYPE_POS = 0;	
	public static final int TYPE_ID = 1;
	public static final int TYPE_ID_NAME = 2;
	public static final int TYPE_IR_LENGTH = 3;
	public static final int TYPE_TD = 4;
	public static final int TYPE_ADDITIONAL = 5;
	
	
	public static enum JtagPosition {
		TDI,
		NORMAL,
		TDO,
		UNKNOWN;
	} // end of it:JtagPosition
	
	/**
	 * Unlike Comparable, this comparison takes a flag that decides whether the IR length is part of
	 * the ordering.
	 */
	public abstract int compareTo(IJtagEntry entry, boolean ignoreIRLength);
	/**
	 * Object already supplies public equals, hashCode and toString, so redeclaring them here does
	 * not force implementers to override them.
	 */
	public abstract boolean equals(Object obj);
	public abstract boolean getActive();
	public abstract long getID();
	public abstract String getIRLength();
	public abstract int getPosForDisplay();
	public abstract int getPosForUsage();
	public abstract JtagPosition getPosition();
	public abstract String getAdditional();
	public abstract String getText();
	public abstract String getText(int type);
	public abstract int hashCode();
	public abstract boolean requiresIRLength();
	public abstract void setActive(boolean active);
	/**
	 * Returns a boolean, so callers can detect a rejected IR length string rather than assume it
	 * was stored.
	 */
	public abstract boolean setIrLength(String irLength);
	public abstract void setPosition(JtagPosition pos);
	public abstract String toString();
	public abstract boolean getDisabled();
	String getCoreName();
	} // end of it:IJtagEntry

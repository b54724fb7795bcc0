/*
 * Stand-in for CDT's org.eclipse.cdt.core.IAddress (members called by this plug-in only):
 * an address in the program's memory.
 */
package org.eclipse.cdt.core;

import java.math.BigInteger;

public interface IAddress extends Comparable<Object> {
	BigInteger getValue();

	/** @return The address as 0x and hex digits */
	String toHexAddressString();
}

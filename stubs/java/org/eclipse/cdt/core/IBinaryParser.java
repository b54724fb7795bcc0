/*
 * Stand-in for CDT's org.eclipse.cdt.core.IBinaryParser (members called by this plug-in only):
 * the symbol of a parsed binary.
 */
package org.eclipse.cdt.core;

public interface IBinaryParser {
	interface ISymbol {
		String getName();

		IAddress getAddress();

		long getSize();
	}
}

/*
 * A global symbol of the program's binary together with the source files that reference it (for
 * each file, the lines). Two wrappers are equal when their names are, so that a name defined more
 * than once (static variables of several files) counts as a duplicate in a symbol list.
 */
package com.fenvavio.utils.general;

import java.util.HashSet;
import java.util.Map;

import org.eclipse.cdt.core.IBinaryParser.ISymbol;

public class SymbolWrapper {
	private final ISymbol symbol;
	private final Map<String, HashSet<Integer>> filesRefs;

	public SymbolWrapper(ISymbol symbol, Map<String, HashSet<Integer>> filesRefs) {
		this.symbol = symbol;
		this.filesRefs = filesRefs;
	}

	public String getName() {
		return symbol.getName();
	}

	public ISymbol getSymbol() {
		return symbol;
	}

	public Map<String, HashSet<Integer>> getFilesRefs() {
		return filesRefs;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SymbolWrapper && getName().equals(((SymbolWrapper) other).getName());
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}
}

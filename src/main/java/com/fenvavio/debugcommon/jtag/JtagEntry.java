/*
 * Concrete JTAG entry; the constructors without an IR length pass "4" to the base class.
 */
package com.fenvavio.debugcommon.jtag;

public class JtagEntry extends AbstractJtagEntry {

	public JtagEntry(
		int pos, 
		long id,
		String irLen, 
		boolean active) {
		super(pos, id, irLen, active);
	}
	
	public JtagEntry(int pos, long id, boolean active) {
		this(pos, id, "4", active); 
	}
	
	public JtagEntry( int pos, long id, boolean active, String additional) {
		this( pos, id, active, additional, false);
	}

	public JtagEntry( int pos, long id, boolean active, String additional, boolean disabled) {
		super(pos, id, "4", additional, active, disabled);
	}

}

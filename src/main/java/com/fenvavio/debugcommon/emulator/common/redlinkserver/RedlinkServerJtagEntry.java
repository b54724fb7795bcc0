/*
 * Represents one scan-chain entry parsed from server output. One constructor packs TAP and core
 * into a single position, and the display position unpacks it.
 */
package com.fenvavio.debugcommon.emulator.common.redlinkserver;

import com.fenvavio.debugcommon.jtag.AbstractJtagEntry;

public class RedlinkServerJtagEntry extends AbstractJtagEntry {
	
	public RedlinkServerJtagEntry(int tap, int core, long id,
			String coreName, boolean active, String additional, boolean disabled) {
			// The core goes into the bits above the low four: TAP 2 with core 1 gives 2 | 0x10 =
			// 0x12.
			super(tap | (core << 4), id, coreName, "4", additional, active, disabled); //$NON-NLS-1$
	}
	
	public RedlinkServerJtagEntry(int pos, long id, String coreName,
			boolean active, String additional, boolean disabled) {
			super(pos, id, coreName, "4", additional, active, disabled); //$NON-NLS-1$
	}
	
	public RedlinkServerJtagEntry(int pos, long id, String coreName, String irLength,
			boolean active, String additional, boolean disabled) {
			super(pos, id, coreName, irLength, additional, active, disabled);
	}
    @Override
	public int getPosForDisplay() {
		//strip the core from position so just display tap pos
    	int pos = super.getPosForDisplay();
        // A base value of 0x10 or more keeps only its low four bits, so 0x12 shows as 2. Smaller
        // values show unchanged.
        if (pos >= 0x10)
        	pos = (pos & 0xF);
        return pos;
	}

    @Override
	public int getPosForUsage() {
        return super.getPosForUsage();
	}
}

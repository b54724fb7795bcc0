/*
 * Flags NXP LPC11 low-voltage parts, matching vendor and part case-insensitively, so that
 * RedlinkData.isSuitableFor can exclude them.
 */
package com.fenvavio.debugcommon.emulator.common;

public class LowVoltagePart {
	public static final String NXP = "NXP";
	public static boolean isLowVoltagePart(String proc, String vendor, String part) {
		if(NXP.equalsIgnoreCase(vendor) && part != null) {
			// LPC11xx LV parts
			if(part.matches(NXP_LV_PARTS)) {
				return true; 
			}
		}
		return false;
	}
    private static final String NXP_LV_PARTS = "(?i)LPC11.{2,3}LV.*"; 
}

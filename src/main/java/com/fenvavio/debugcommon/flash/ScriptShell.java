/*
 * Names four script shell kinds, each paired with a display string. fromValue maps such a string
 * back to its constant.
 */
package com.fenvavio.debugcommon.flash;

public enum ScriptShell {
    C_SHELL("C Shell"),
    BOURNE_SHELL("Bourne Shell"),
    POWERSHELL("Powershell"),
    COMMAND_SHELL("Command Shell");

    private final String value;

    ScriptShell(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Compares the display text exactly and with case, so "C Shell" maps to C_SHELL but "c shell"
     * throws. A null argument matches nothing and also ends in IllegalArgumentException.
     */
    public static ScriptShell fromValue(String v) {
        for (ScriptShell c : ScriptShell.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}

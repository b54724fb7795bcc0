/*
 * Holds the localised strings for the flash package and the launch configuration handlers, one
 * public static field per message key. The static initializer runs once, on first use of the
 * class, and calls Eclipse NLS to fill every field from the properties bundle. Callers then read
 * the fields directly, usually through NLS.bind when a message has placeholders. The class is
 * never instantiated and keeps no other state.
 */
package com.fenvavio.debugcommon.flash;

import org.eclipse.osgi.util.NLS;

/**
 * Convenience class for getting hold of localised strings.
 *
 *
 */
public class Messages extends NLS {
    /**
     * Base name of the properties bundle, resolved on the classpath as
     * com/fenvavio/debugcommon/flash/messages.properties. NLS also looks for locale-specific variants
     * of that base name, so renaming it means renaming every such file.
     */
    private static final String BUNDLE_NAME = "com.fenvavio.debugcommon.flash.messages"; //$NON-NLS-1$

    /**
     * NLS matches each field name to the key of the same name in the bundle. A field must stay
     * public, static and non-final so that NLS can assign it by reflection. Renaming a field
     * therefore means renaming its key in every properties file. Gaps in the numeric suffixes do
     * no harm, because nothing depends on the numbers running in sequence.
     */
    public static String AbstractFlashWorkItem_3;

    public static String AbstractFlashWorkItem_4;

    public static String AbstractFlashWorkItem_5;

    /**
     * Messages for the launch configuration handler. The suffixes are plain key names and do not
     * sort numerically, so _3 and _30 are separate, unrelated keys.
     */
    public static String AbstractNXPLaunchConfigHandler_0;

    public static String AbstractNXPLaunchConfigHandler_10;

    public static String AbstractNXPLaunchConfigHandler_11;

    public static String AbstractNXPLaunchConfigHandler_12;

    public static String AbstractNXPLaunchConfigHandler_13;

    public static String AbstractNXPLaunchConfigHandler_14;

    public static String AbstractNXPLaunchConfigHandler_15;

    public static String AbstractNXPLaunchConfigHandler_16;

    public static String AbstractNXPLaunchConfigHandler_17;

    public static String AbstractNXPLaunchConfigHandler_18;

    public static String AbstractNXPLaunchConfigHandler_19;

    public static String AbstractNXPLaunchConfigHandler_21;

    public static String AbstractNXPLaunchConfigHandler_22;

    public static String AbstractNXPLaunchConfigHandler_23;

    public static String AbstractNXPLaunchConfigHandler_24;

    public static String AbstractNXPLaunchConfigHandler_25;

    public static String AbstractNXPLaunchConfigHandler_26;

    public static String AbstractNXPLaunchConfigHandler_27;

    public static String AbstractNXPLaunchConfigHandler_29;

    public static String AbstractNXPLaunchConfigHandler_3;

    public static String AbstractNXPLaunchConfigHandler_30;

    public static String AbstractNXPLaunchConfigHandler_32;

    public static String AbstractNXPLaunchConfigHandler_33;

    public static String AbstractNXPLaunchConfigHandler_34;

    public static String AbstractNXPLaunchConfigHandler_35;

    public static String AbstractNXPLaunchConfigHandler_4;

    public static String AbstractNXPLaunchConfigHandler_5;

    public static String AbstractNXPLaunchConfigHandler_6;

    public static String AbstractNXPLaunchConfigHandler_8;

    public static String AbstractNXPLaunchConfigHandler_9;

    /**
     * Messages for the erase work item. They follow the same name-to-key rule as the fields above.
     */
    public static String LinkServerEraseWorkItem_0;

    public static String LinkServerEraseWorkItem_10;

    public static String LinkServerEraseWorkItem_2;

    public static String LinkServerEraseWorkItem_3;

    public static String LinkServerEraseWorkItem_4;

    public static String LinkServerEraseWorkItem_5;

    public static String LinkServerEraseWorkItem_8;

    public static String LinkServerEraseWorkItem_9;

    /**
     * Messages for the flash work item.
     */
    public static String LinkServerFlashWorkItem_0;

    public static String LinkServerFlashWorkItem_1;

    public static String LinkServerFlashWorkItem_2;

    public static String LinkServerFlashWorkItem_3;

    public static String LinkServerFlashWorkItem_4;

    public static String LinkServerFlashWorkItem_5;

    public static String LinkServerFlashWorkItem_6;

    public static String LinkServerFlashWorkItem_7;

    public static String LinkServerFlashWorkItem_8;

    public static String LinkServerFlashWorkItem_9;

    /**
     * Messages for the program work item. This group uses the highest suffixes in this class, up
     * to _34.
     */
    public static String LinkServerProgramWorkItem_0;

    public static String LinkServerProgramWorkItem_1;

    public static String LinkServerProgramWorkItem_11;

    public static String LinkServerProgramWorkItem_12;

    public static String LinkServerProgramWorkItem_13;

    public static String LinkServerProgramWorkItem_14;

    public static String LinkServerProgramWorkItem_16;

    public static String LinkServerProgramWorkItem_17;

    public static String LinkServerProgramWorkItem_2;

    public static String LinkServerProgramWorkItem_20;

    public static String LinkServerProgramWorkItem_21;

    public static String LinkServerProgramWorkItem_22;

    public static String LinkServerProgramWorkItem_23;

    public static String LinkServerProgramWorkItem_3;

    public static String LinkServerProgramWorkItem_30;

    public static String LinkServerProgramWorkItem_31;

    public static String LinkServerProgramWorkItem_34;

    public static String LinkServerProgramWorkItem_4;

    public static String LinkServerProgramWorkItem_5;

    public static String LinkServerProgramWorkItem_6;

    public static String LinkServerProgramWorkItem_7;

    public static String LinkServerProgramWorkItem_8;

    public static String LinkServerProgramWorkItem_9;

    /**
     * Messages for the resurrect work item. These are the last fields that NLS fills.
     */
    public static String LinkServerResurrectWorkItem_0;

    public static String LinkServerResurrectWorkItem_1;

    public static String LinkServerResurrectWorkItem_2;

    public static String LinkServerResurrectWorkItem_3;

    public static String LinkServerResurrectWorkItem_4;

    public static String LinkServerResurrectWorkItem_5;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private so that the class is used only through its static fields. The static block alone
     * fills those fields.
     */
    private Messages() {
    }

}

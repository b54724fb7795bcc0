/*
 * Describes the elements of a debug configuration list document: which tag names the parser
 * accepts and which index each one maps to, so callers can switch on the IT_ constants.
 */
package com.fenvavio.debugcommon.debugconfig;

import com.fenvavio.utils.xmlparser.AbstractXMLElement;

class DbgCfgElement extends AbstractXMLElement {
    protected static final long serialVersionUID = -1L;

    public static final String SP_NAME = "name";
    public static final String SP_VENDOR = "vendor";
    public static final String SP_HREF = "href";

    // These must match the order of SUPPORTED_ELEMENTS
    public static final int IT_DEBUG_CONFIG_LIST = 0;
    public static final int IT_CONFIGURATION = 1;

    // Element types
    private static final String[] SUPPORTED_ELEMENTS = 
    {
        "debugconfiglist",
        "configuration"
    };

    public static boolean isSupported(String type) 
    {
        return isSupported(SUPPORTED_ELEMENTS, type);
    }

    /**
     * Returns the position of this element's tag in SUPPORTED_ELEMENTS, e.g. 1 for a configuration
     * element.
     */
    public int getType() {
        return getType(SUPPORTED_ELEMENTS);
    }

    public DbgCfgElement(String type) 
    {
        super(type);
    }
}

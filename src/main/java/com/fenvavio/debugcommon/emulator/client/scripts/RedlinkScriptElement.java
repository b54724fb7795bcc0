/*
 * An element of the console scripts file: any tag, with its attributes as properties and its
 * text as the property "characters" (a <script> element, or one command line inside it).
 */
package com.fenvavio.debugcommon.emulator.client.scripts;

import com.fenvavio.utils.xmlparser.AbstractXMLElement;

public class RedlinkScriptElement extends AbstractXMLElement {
	private static final long serialVersionUID = 1L;

	public RedlinkScriptElement(String type) {
		super(type);
	}
}
